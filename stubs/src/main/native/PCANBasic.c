/*
 * Stand-in for the native PCAN-Basic driver library (libPCANBasic.so / PCANBasic.dll), which is not available here.
 * at.lcm.communication.hardware.PCAN loads it with System.loadLibrary("PCANBasic") before it uses the API; the API
 * itself is the Java stand-in in stubs/src/main/java/peak/can/basic, so the library needs no code.
 * Build: gcc -shared -fPIC -o <dir>/libPCANBasic.so stubs/src/main/native/PCANBasic.c
 * and start the JVM with -Djava.library.path=<dir>.
 */
