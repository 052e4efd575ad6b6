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

/* USERCODE-BEGIN:Description                                                                                         */
/* Description: */
/* USERCODE-END:Description                                                                                           */

/* USERCODE-BEGIN:ExternalModules                                                                                     */
/* USERCODE-END:ExternalModules                                                                                       */

/* Block sample time                                                                                                  */
/* bp_ts                                                                                                              */

/* Controller parameter values                                                                                        */
/* cp_V                                                                                                               */

/* USERCODE-BEGIN:Revert                                                                                              */
var mp_Gain = cp_V / 16384;
/* USERCODE-END:Revert                                                                                                */

/* Mask parameter values                                                                                              */
/* mp_Gain (Number)                                                                                                   */

