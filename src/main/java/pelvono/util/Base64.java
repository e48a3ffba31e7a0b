package pelvono.util;

/** Base64 (standard alphabet) over java.util.Base64, with the calls the pelvono side makes. */
public class Base64 {

    private Base64() {
    }

    public static byte[] decode(byte[] source) {
        return java.util.Base64.getDecoder().decode(source);
    }

    public static byte[] encodeBytesToBytes(byte[] source) {
        return java.util.Base64.getEncoder().encode(source);
    }

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
