/*
 * Copyright (c) the block's authors.
 * All rights reserved.
 *
 * Redistribution and use in source and binary forms, with or without modification, are permitted
 * provided that the copyright notice above, this list of conditions and the following disclaimer
 * are retained.
 *
 * THIS SOFTWARE IS PROVIDED "AS IS" AND WITHOUT ANY WARRANTY. IN NO EVENT SHALL THE AUTHORS BE
 * LIABLE FOR ANY DAMAGES ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE.
 */
/* USERCODE-BEGIN:Description                                                                                         */
/* Description: */
/* USERCODE-END:Description                                                                                           */

/* USERCODE-BEGIN:ExternalModules                                                                                     */
/* USERCODE-END:ExternalModules                                                                                       */

/* Block sample time                                                                                                  */
/* bp_ts                                                                                                              */

/* Mask parameter values                                                                                              */
/* mp_Gain (Number)                                                                                                   */

/* USERCODE-BEGIN:Convert                                                                                             */
// FiP16 holds the gain as Q14: -2 <= Gain < 2
if (mp_Gain < -2 || mp_Gain >= 2) {
    throw new Error("Gain " + mp_Gain + " is out of the FiP16 range [-2, 2)");
}
var cp_V = Math.round(mp_Gain * 16384);
/* USERCODE-END:Convert                                                                                               */

/* Controller parameter values                                                                                        */
/* cp_V                                                                                                               */

