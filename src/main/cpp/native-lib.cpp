#include <jni.h>
#include <cstdint>
#include <cstring>

// The four value bytes of a packet, d0 lowest, read as one little-endian IEEE-754 float:
// the reading in pascals.
extern "C" JNIEXPORT jfloat JNICALL
Java_tw_com_quametia_atmmeter_BleCommonActivity_calculate(JNIEnv *, jobject, jbyte d0, jbyte d1, jbyte d2, jbyte d3) {
    uint32_t bits = (uint32_t) (uint8_t) d0
            | ((uint32_t) (uint8_t) d1 << 8)
            | ((uint32_t) (uint8_t) d2 << 16)
            | ((uint32_t) (uint8_t) d3 << 24);
    float pascal;
    std::memcpy(&pascal, &bits, sizeof pascal);
    return pascal;
}
