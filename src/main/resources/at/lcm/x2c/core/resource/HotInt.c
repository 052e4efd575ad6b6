/*
 * HotInt interface of the X2C model "$MODEL_NAME$".
 * Written from the HotInt.c template; the host simulation loads it as a library.
 * Inport and outport values are passed in the number format of the target data types.
 */
#include "HotInt.h"
#include "X2C.h"

HOTINT_API double HotInt_GetSampleTime(void)
{
    return $SAMPLE_TIME$;
}

HOTINT_API int HotInt_GetNoInports(void)
{
    return $NO_INPORTS$;
}

HOTINT_API int HotInt_GetNoOutports(void)
{
    return $NO_OUTPORTS$;
}

HOTINT_API void HotInt_Init(void)
{
    X2C_Init();
}

HOTINT_API void HotInt_Update(const double in[], double out[])
{
$SET_INPORTS$
    X2C_Update();
$GET_OUTPORTS$
}
