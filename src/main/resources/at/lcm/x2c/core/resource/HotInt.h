/*
 * HotInt interface of an X2C model: sample time, number of ports, init and update with the
 * inport values in and the outport values out (one double per port, in model order).
 */
#ifndef HOTINT_H
#define HOTINT_H

#ifdef _WIN32
#define HOTINT_API __declspec(dllexport)
#else
#define HOTINT_API
#endif

#ifdef __cplusplus
extern "C" {
#endif

HOTINT_API double HotInt_GetSampleTime(void);
HOTINT_API int HotInt_GetNoInports(void);
HOTINT_API int HotInt_GetNoOutports(void);
HOTINT_API void HotInt_Init(void);
HOTINT_API void HotInt_Update(const double in[], double out[]);

#ifdef __cplusplus
}
#endif

#endif
