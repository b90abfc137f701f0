package unnamed;

/**
 * A resource read whole into memory, from which parts are taken by offset.
 */
final class ResourceFile {
    private final byte[] bytes;

    private ResourceFile(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Opens a resource of the game's jar, or the given bytes under that name when data is not
     * null.
     */
    public static ResourceFile open(String name, byte[] data) {
        // The given array is kept, not copied, so later changes to it show through here.
        return new ResourceFile(data != null ? data : IOUtil.readResource(name));
    }

    int readByte(int offset) {
        // The byte is read unsigned, 0..255.
        return bytes[offset] & 0xFF;
    }

    int readInt(int offset) {
        return IOUtil.readInt(bytes, offset);
    }

    byte[] read(int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(bytes, offset, part, 0, length);
        return part;
    }
}
