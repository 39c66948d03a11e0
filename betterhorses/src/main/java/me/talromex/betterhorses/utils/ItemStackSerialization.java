/*
 * Turns an item stack into bytes by writing PREFIX followed by a Bukkit object stream. It reads
 * back three layouts: prefixed data, a bare Java object stream, and bytes the server's own
 * ItemStack.deserializeBytes understands. Every failure is reported as IllegalArgumentException,
 * and both directions enforce the same size cap.
 */
package me.talromex.betterhorses.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Serializes item stacks in a prefixed portable format and reads older
 * payloads.
 */
public final class ItemStackSerialization {
    private static final byte[] PREFIX = {'B', 'H', 'I', 'S', 1};
    /**
     * The 8 MiB limit applies to written output, to input length, and to the bytes the object
     * filter lets the stream consume.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    private ItemStackSerialization() {
    }

    public static byte[] serialize(ItemStack item) {
        if (item == null) throw new IllegalArgumentException("Cannot serialize a missing item");
        byte[] result;
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            bytes.write(PREFIX);
            // The object stream is closed before toByteArray so that its buffered data is flushed
            // into the byte array.
            try (BukkitObjectOutputStream output = new BukkitObjectOutputStream(bytes)) {
                output.writeObject(item);
            }
            result = bytes.toByteArray();
        } catch (IOException | RuntimeException | LinkageError failure) {
            throw new IllegalArgumentException("Could not preserve item metadata", failure);
        }
        // The size check runs after encoding, so an oversized item is rejected only once it is
        // fully written.
        if (result.length > MAX_BYTES) {
            throw new IllegalArgumentException("Stored equipment is too large");
        }
        return result;
    }

    public static ItemStack deserialize(byte[] bytes) {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("Invalid stored equipment payload");
        }
        if (hasPrefix(bytes)) return readPortable(bytes, PREFIX.length);
        // These two bytes open a standard Java object serialization stream, so payloads written
        // without the prefix are read from offset 0.
        if (bytes.length >= 2 && (bytes[0] == (byte) 0xAC) && (bytes[1] == (byte) 0xED)) {
            return readPortable(bytes, 0);
        }

        // Falls back to the server's own byte decoder when it offers one.
        Object result;
        try {
            // The method is looked up at run time. On a server whose ItemStack lacks it, getMethod
            // throws, and the second catch reports that the server cannot read the data.
            Method legacy = ItemStack.class.getMethod("deserializeBytes", byte[].class);
            result = legacy.invoke(null, bytes);
        } catch (InvocationTargetException failure) {
            // Unwraps the decoder's own exception so that the reported cause is the real read
            // failure.
            throw new IllegalArgumentException("Legacy equipment could not be read", failure.getCause());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            throw new IllegalArgumentException("This server cannot read the stored equipment", failure);
        }
        if (result instanceof ItemStack item) return item;
        throw new IllegalArgumentException("Legacy equipment decoder returned no item");
    }

    private static ItemStack readPortable(byte[] bytes, int offset) {
        try (BukkitObjectInputStream input = new BukkitObjectInputStream(
                new ByteArrayInputStream(bytes, offset, bytes.length - offset))) {
            // Rejects streams nested deeper than 64, with over 100,000 references, with arrays
            // over 1,000,000 elements, or consuming more than MAX_BYTES. Anything else is left
            // undecided and proceeds.
            input.setObjectInputFilter(info ->
                    info.depth() > 64
                            || info.references() > 100_000
                            || info.arrayLength() > 1_000_000
                            || info.streamBytes() > MAX_BYTES
                            ? ObjectInputFilter.Status.REJECTED
                            : ObjectInputFilter.Status.UNDECIDED);
            Object result = input.readObject();
            if (!(result instanceof ItemStack item)) {
                throw new IllegalArgumentException("Stored equipment is not an item");
            }
            return item;
        } catch (IOException | ClassNotFoundException | RuntimeException | LinkageError failure) {
            throw new IllegalArgumentException("Stored equipment could not be read", failure);
        }
    }

    private static boolean hasPrefix(byte[] bytes) {
        return bytes.length >= PREFIX.length
                && Arrays.equals(PREFIX, Arrays.copyOf(bytes, PREFIX.length));
    }
}
