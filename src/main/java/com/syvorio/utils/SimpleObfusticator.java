package com.syvorio.utils;

public abstract class SimpleObfusticator {

    // A very much simplified implementation of Random
    private static class SimpleRandom {

        /**
         * The actual seed that is locally stored. In theory can be /any/ value
         */
        private long seed;
        private final static long multiplier = 0x5DEECE66DL ;
        private final static long addend = 0xBL ;
        private final static long mask = (1L << 48) - 1;

        /**
         * The seed mixes the key with the sum of the chars, which a shuffle leaves unchanged, so
         * the unshuffle side rebuilds the same sequence from the scrambled text.
         */
        SimpleRandom(long key, char[] stuff)
        {
            long tempKey = 0;
            for (char a : stuff)
                tempKey += a;
            setSeed(key ^ tempKey);
        }

        private void setSeed(long seed)
        {
            // Matches java.util.Random's seed scrambling and 48-bit linear congruential step, so
            // the sequence is deterministic for a given key and text.
            this.seed = (seed ^ multiplier) & mask;
        }

        private int next(int bits)
        {
            seed = (seed * multiplier + addend) & mask;
            return (int)(seed >>>(48 - bits));
        }

        private int nextInt(int n)
        {
            int bits;
            int val;

            // Powers of two take the high bits directly; others reject the top partial block to
            // avoid modulo bias. n must be positive.
            if ((-n & n) == n)  // i.e., n is a power of 2
                return (int)((n * (long)next(31)) >> 31);

            do
            {
                bits = next(31);
                val = bits % n;
            } while (bits - val + (n-1) < 0);

            return val;
        }

    }

    static public String obfusticate(String phrase, long key)
    {
        if (phrase == null || phrase.length() == 0)
            return phrase;

        char[] letters = phrase.toCharArray();
        SimpleRandom rnd = new SimpleRandom(key, letters);

        shuffle(letters, rnd);

        return String.valueOf(letters);
    }

    static public String unObfusticate(String jumble, long key)
    {
        if (jumble == null || jumble.length() == 0)
            return jumble;

        char[] letters = jumble.toCharArray();

        SimpleRandom rnd = new SimpleRandom(key, letters);

        unShuffle(letters, rnd);

        return String.valueOf(letters);
    }

    /**
     * Fisher-Yates style, but index length is swapped with one in [0, length), never with itself.
     * Example: length 3 draws nextInt(2) then nextInt(1).
     */
    private static char[] shuffle(char[] array, SimpleRandom rnd)
    {
        int length = array.length;

        while (length > 1)
        {
            int otherEntry = rnd.nextInt(--length);

            char tempVal = array[length];
            array[length] = array[otherEntry];
            array[otherEntry] = tempVal;
        }
        return array;
    }

    private static void unShuffle(char[] array, SimpleRandom rnd)
    {
        int length = array.length, step = 0;
        // Draws must come in the same order as shuffle; only then are they replayed in reverse.
        int[] randoms = new int[length];

        // unlike above we need to keep the steps that randomised the array
        // that are same if we were shuffling
        while (length > 1)
        {
            randoms[step++] = rnd.nextInt(--length);
        }

        // Given that we are working backwards, it is important to replicate this exactly
        for (int pos = 1; pos < array.length; pos++)
        {
            int randPos = randoms[--step];
            char origVal = array[pos];
            array[pos] = array[randPos];
            array[randPos] = origVal;
        }
    }
}
