# Copyright (c) the block's authors.
# All rights reserved.
#
# Redistribution and use in source and binary forms, with or without modification, are permitted
# provided that the copyright notice above, this list of conditions and the following disclaimer
# are retained.
#
# THIS SOFTWARE IS PROVIDED "AS IS" AND WITHOUT ANY WARRANTY. IN NO EVENT SHALL THE AUTHORS BE
# LIABLE FOR ANY DAMAGES ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE.
# USERCODE-BEGIN:Description                                                                                            
# Description:
# USERCODE-END:Description                                                                                              

# USERCODE-BEGIN:ExternalModules                                                                                        
import math
# USERCODE-END:ExternalModules                                                                                          

# Block sample time                                                                                                     
# bp_ts                                                                                                                 

# Mask parameter values                                                                                                 
# mp_Gain (Number)                                                                                                      

# USERCODE-BEGIN:Convert                                                                                                
if math.isnan(mp_Gain) or abs(mp_Gain) > 3.4028234663852886e38:
    raise ValueError("Gain %r is not representable as float32" % mp_Gain)
cp_V = mp_Gain
# USERCODE-END:Convert                                                                                                  

# Controller parameter values                                                                                           
# cp_V                                                                                                                  

