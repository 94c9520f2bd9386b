/*
 * Registers a provider whose SecureRandom SHA1PRNG engine is deterministic. Each block of output
 * is the SHA-1 of the current seed followed by an 8-byte counter, so the same seed always yields
 * the same stream.
 */
package app.data.request;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandomSpi;

/**
 * Gives a "SHA1PRNG" whose output depends on the seed alone:
 * setSeed() replaces the state, so the same password always
 * derives the same key (used below API 28 only).
 */
public final class FixedSeedProvider extends Provider {
    public FixedSeedProvider() {
        super("FixedSeed", 1.0, "SHA1PRNG seeded only by its caller");
        put("SecureRandom.SHA1PRNG", SeededSha1Random.class.getName());
    }

    public static final class SeededSha1Random extends SecureRandomSpi {
        /**
         * Each setSeed call replaces the state rather than mixing into it, and the counter
         * restarts, so the stream restarts from the beginning.
         */
        private byte[] state = new byte[0];
        private long counter;

        @Override
        protected void engineSetSeed(byte[] seed) {
            // Cloning the seed keeps later changes to the caller's array from altering the stream.
            state = seed.clone();
            counter = 0;
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            try {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                for (int done = 0; done < bytes.length; ) {
                    sha1.update(state);
                    long n = counter++;
                    for (int i = 0; i < 8; i++) {
                        // Counter bytes go in least significant first, so counter 1 feeds 01
                        // followed by seven 00 bytes.
                        sha1.update((byte) (n >>> (8 * i)));
                    }
                    byte[] block = sha1.digest();
                    // A SHA-1 block is 20 bytes. A 32-byte request takes 20 bytes from counter 0
                    // and 12 from counter 1, and the last 8 bytes of that second block are
                    // dropped.
                    int len = Math.min(block.length, bytes.length - done);
                    System.arraycopy(block, 0, bytes, done, len);
                    done += len;
                }
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            byte[] seed = new byte[numBytes];
            // Seed bytes come from the same deterministic stream and advance the counter.
            engineNextBytes(seed);
            return seed;
        }
    }
}
