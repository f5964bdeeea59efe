/*
 * Stand-in for libcom_miletec_cruzplus_serv_CruzplusTranslator.so, the translator's native library,
 * which can't be had here. ScrMainActivity only loads it; no native method is called, so the library
 * has nothing to do but load.
 */
#define JNI_VERSION_1_6 0x00010006

int JNI_OnLoad(void *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
