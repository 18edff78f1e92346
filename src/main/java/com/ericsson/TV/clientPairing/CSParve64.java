/*
 * Computes keyed 64-bit hashes of byte buffers whose length is a multiple of eight, and encrypts
 * or decrypts such buffers in place. Helper is the entry point. Its constructor checks the key,
 * substitution table and data, runs a CBC-style MAC with the eight-round byte block cipher, and
 * derives from it a CS64Key that Encrypt and Decrypt need later. Encryption writes an enciphered
 * multiply-add MAC of the whole buffer into its last eight bytes and masks the rest with a
 * keystream seeded by those bytes. Decryption removes the mask, deciphers the tail and solves the
 * MAC equations for the two overwritten words.
 */
package com.ericsson.TV.clientPairing;

public class CSParve64 {

	/**
	 * Byte size of one cipher block. Lengths are checked against it with a bit mask, which only
	 * works because it is a power of two.
	 */
	private static final int BLK_SIZE = 8;
	/**
	 * Four bytes, the step between the 32-bit words read by the MAC passes.
	 */
	private static final int CS_BLOCK_SIZE = BLK_SIZE >> 1;
	private static final int KEY_SIZE = 8;
	/**
	 * 2^31 - 1, the modulus reduced by CS64Mod.
	 */
	private static final int MODULUS = Integer.MAX_VALUE;
	private static final int NUM_ROUNDS = 8;
	private static final int SBOX_SIZE = 256;

	/**
	 * Built once per key, table and data. Hash can be read right after construction, and Encrypt,
	 * Decrypt and CSH64_ParveCombined reuse the same key and table.
	 */
	public static class Helper
	{
	  /**
	   * Set only as a side effect of CS64Hash in the constructor, and Encrypt and Decrypt rely on
	   * it being present.
	   */
	  private CS64Key CsKey;

	  private byte[] Key;
	  private byte[] SBox;
	  public long Hash;
	  public Helper(byte[] inputKey, byte[] sbox, int seedC, int seedD, int seedE, byte[] data)
	  {
	    // (length & 7) != 0 rejects any length that is not a multiple of 8; for example 20 & 7 =
	    // 4.
	    if (data.length == 0 || (data.length & (BLK_SIZE - 1)) != 0)
	    {
	      throw new IllegalArgumentException("data");
	    }

	    // ParveEncryptBlock reads key bytes 0 to 7, so a shorter key would index past the array.
	    if (inputKey.length < KEY_SIZE)
	    {
	      throw new IllegalArgumentException("inputKey");
	    }

	    if (sbox == null || sbox.length < SBOX_SIZE)
	    {
	      throw new IllegalArgumentException("sbox");
	    }

	    // Both arrays are kept by reference, so later changes to the caller's arrays change this
	    // helper's results.
	    this.Key = inputKey;
	    this.SBox = sbox;

	    // Seeds are forced odd before use, so a seed of 4 becomes 5.
	    this.Hash = CS64Hash(
	      this.Key,
	      this.SBox,
	      (int)((int)seedC | 1),
	      (int)((int)seedD | 1),
	      (int)((int)seedE | 1),
	      data,
	      data.length,
	      this);
	  }

	  public void Encrypt(byte[] data, int dataLength)
	  {
		  // dataLength bounds the processed part of the array and must be a positive multiple of 8
		  // no larger than data.length.
		  if (dataLength <= 0 || dataLength > data.length || (dataLength & (BLK_SIZE - 1)) != 0)
	          {
	            throw new IllegalArgumentException("data");
	          }
	          // The last eight bytes of the processed range are overwritten with the enciphered
	          // MAC.
	          CS64Encrypt(this.Key, this.CsKey, this.SBox, data, dataLength);		  
	  }

	  public void Decrypt(byte[] data, int dataLength)
	  {
		  if (dataLength <= 0 || dataLength > data.length || (dataLength & (BLK_SIZE - 1)) != 0)
	          {
	            throw new IllegalArgumentException("data");
	          }
	          // This undoes Encrypt only for a helper built from the same key, sbox, seeds and
	          // hashed data, because those fix CsKey.
	          CS64Decrypt(this.Key, this.CsKey, this.SBox, data, dataLength);		  
	  }

	  public long CSH64_ParveCombined(int seedC, int seedD, int seedE, byte[] data, int dataLength)
	  {
	if (dataLength <= 0 || dataLength > data.length || (dataLength & (BLK_SIZE - 1)) != 0)
	          {
	            throw new IllegalArgumentException("data");
	          }
	          // Unlike the constructor, this leaves CsKey and Hash unchanged.
	          return CS64Parve_Combined(Key, SBox, (int)((int)seedC | 1), (int)((int)seedD | 1), (int)((int)seedE | 1), data, dataLength);
	  }
	}

	/**
	 * Multiply-add hash keyed from a 64-bit CBC-MAC. Because every multiplier is odd, the last two
	 * words of a message can be solved for from a target hash.
	 */
	private static class CS64Key
	{
	  private int mulA;
	  private int addB;
	  private int mulC;
	  private int addD;
	  private int mulE;
	  /**
	   * Inverses of mulA, mulC and mulE modulo 2^32, filled in by CS64InvertMAC before it uses
	   * them.
	   */
	  private int invA;
	  private int invC;
	  private int invE;

	  // wordCount is the number of 32-bit words in data
	  public long CS64ComputeMAC(byte[] data, int wordCount)
	  {
	    // Words are taken in pairs. The first word is scaled by mulE and mixed with mulA and addB
	    // into s; the second is added to s and mixed with mulC and addD into li. Both s and li go
	    // into the sum si. wordCount must be even and at least 2, and the first pair is handled
	    // here with a previous li of zero.
	    int t = mulE * ReadUInt32(data, 0);
	    int si = mulA * t + addB;
	    int li = mulC * ((t * mulA) + (ReadUInt32(data, 4) + addB)) + addD;
	    si += li;
	    // i counts pairs and j counts words, so pair i reads words 2i and 2i+1.
	    for (int i = 1, j = 2; i < wordCount / 2; i++)
	    {
	      t = mulE * ReadUInt32(data, j++ * CS_BLOCK_SIZE);
	      int s1 = mulA * (li + t) + addB;
	      li = mulC * (s1 + ReadUInt32(data, j++ * CS_BLOCK_SIZE)) + addD;
	      si += s1 + li;
	    }

	    // The low half is the sum si and the high half is the last li, the order CS64InvertMAC
	    // unpacks.
	    return Lo(si) + (((long)(Lo(li)))<<32);
	  }
	  /**
	   * Carries the two Bezout coefficients back out of Egcd32.
	   */
	  private class EgcdParams
	{
	  int x;
	  int y;
	}

	  CS64Key(long macKey, int seedC, int seedD, int seedE)
	  {
	    // Despite the names, lo holds the high 32 bits of macKey and hi holds the low 32 bits.
	    int lo = (int)Hi(macKey);
	    int hi = (int)Lo(macKey);

	    // The | 1 keeps mulA, mulC and mulE odd so that ModInvert32_32 can invert them. The seeds
	    // change only mulC, addD and mulE.
	    this.mulA = hi | 1;
	    this.addB = lo | 1;
	    this.mulC = (int)((int)hi ^ seedC) | 1;
	    this.addD = (int)((int)lo ^ seedD) | 1;
	    this.mulE = (int)((int)hi ^ seedE) | 1;
	  }

	  public long CS64InvertMAC(byte[] data, int dataLength, long targetHash)
	  {
	    // Rebuilds the last two words so that CS64ComputeMAC over all words equals targetHash,
	    // assuming the earlier words are already in place.
	    int words = dataLength / CS_BLOCK_SIZE;
	    int t1 = (int)Lo(targetHash);
	    int t2 = (int)Hi(targetHash);
	    int tam = 0;
	    int tbm = 0;
	    // With only two words there is no prefix, so the prefix sum and li stay zero, which
	    // matches how CS64ComputeMAC handles the first pair.
	    if (words > 2)
	    {
	      long acc = CS64ComputeMAC(data, words - 2);
	      tam = (int)Lo(acc);
	      tbm = (int)Hi(acc);
	    }

	    this.invA = ModInvert32_32(this.mulA);
	    this.invC = ModInvert32_32(this.mulC);
	    this.invE = ModInvert32_32(this.mulE);

	    // The last pair adds s1 + li to the prefix sum, so s1 = t1 - tam - t2. From li = mulC*(s1
	    // + w1) + addD we get w1 = invC*(t2 - addD) - s1, and from s1 = mulA*(tbm + mulE*w0) +
	    // addB we get w0.
	    int t3 = t1 - tam - t2;
	    int t4 = this.invC * (t2 - this.addD) - t3;
	    // The high word is the second-to-last word and the low word is the last, matching the
	    // big-endian write in CS64Decrypt.
	    return MakeUInt64(
	      this.invE * (this.invA * (t3 - this.addB) - tbm),
	      t4);
	  }

	  // multiplicative inverse modulo 2^32 of an odd value
	  private int ModInvert32_32(int v)
	  {
	    EgcdParams params = new EgcdParams();
	    // For v = 1, divideUnsigned(-1, v) cannot hold 2^32 / v, so the general path does not
	    // apply.
	    if (1 == v)
	    {
	      return 1;
	    }

	    // For odd v > 1, 2^32 is not a multiple of v, so t equals 2^32 mod v and
	    // divideUnsigned(-1, v) equals q = floor(2^32 / v). Egcd32 gives v*x + t*y = 1, and since
	    // t = 2^32 - q*v, x - q*y is the inverse. For v = 3: t = 1, x = 0, y = 1, q = 1431655765,
	    // so the result is 2863311531 unsigned, and 3 * 2863311531 = 2*2^32 + 1.
	    int t = 1 + Integer.remainderUnsigned(-1, v);
	    Egcd32(v, t, params);

	    params.y = (int)((int)params.x - (int)((int)params.y * Integer.divideUnsigned(-1, v)));
	    return params.y;
	  }

	  /**
	   * Unsigned extended Euclid. x1 and x2 hold the previous and current coefficients of n, and
	   * y2 and y1 those of d, so on return n*res.x + d*res.y equals gcd(n, d) modulo 2^32.
	   */
	  private void Egcd32(int n, int d, EgcdParams res)
	  {
	    int x2 = 0;
	    int x1 = 1;
	    int y2 = 0;

	    int y1 = 1;
	    int q = 0;
	    int r = 0;
	    int x = 0;
	    int y = 0;

	    while (d != 0)
	    {
	      q = Integer.divideUnsigned(n, d);
	      r = Integer.remainderUnsigned(n, d);
	      x = x2;
	      x2 = x1 - q * x2;
	      x1 = x;
	      y = y1;
	      y1 = y2 - q * y1;
	      y2 = y;
	      n = d;
	      d = r;
	    }

	    res.x = x1;
	    res.y = y2;
	  }
	}

	/**
	 * Two 64-bit mixing passes over 32-bit words. Each alternates two keys taken from the halves
	 * of the running hash with fixed multipliers from CSParve64Config.
	 */
	private static class WordSwapHelper
	{
	  private static int WordSwap(int v)
	  {
	    // Rotates by 16 bits, so 0x12345678 becomes 0x56781234.
	    return (v << 16) | ((v >> 16) & 0xffff);
	  }

	  /**
	   * State carried across the iterations of one pass; index is the next word to read.
	   */
	  private static class LoopParams
	  {
	    public int state1 = 0;
	    public int state2 = 0;
	    public int sum = 0;
	    public int index = 0;
	  }

	  private static void Iteration(
	    int key,
	    int ko1,
	    int ko2,
	    int ko3,
	    int ko4,
	    byte[] data,
	    LoopParams p)
	  {
	    // Each word is added to the previous state2. The new state2 is built from multiplied
	    // copies of that value and its rotation, and is also added to sum.
	    p.state1 = p.state2;
	    p.state1 += ReadUInt32(data, p.index++ * CS_BLOCK_SIZE);
	    p.state1 = (int)((int)p.state1 * key) + ((int)WordSwap(p.state1) * ko1);
	    p.state2 = ((int)WordSwap(p.state1) * ko2) + ((int)p.state1 * ko3);
	    p.state2 += ((int)WordSwap(p.state1) * ko4);
	    p.sum += p.state2;
	  }

	  private static void FinalIteration(
	    int key,
	    int ko1,
	    int ko2,
	    int ko3,
	    int ko4,
	    LoopParams p)
	  {
	    // Same as Iteration but adds no word, for a word count that is odd.
	    p.state1 = p.state2;
	    p.state1 = (int)((int)p.state1 * key) + ((int)WordSwap(p.state1) * ko1);
	    p.state2 = ((int)WordSwap(p.state1) * ko2) + ((int)p.state1 * ko3);
	    p.state2 += ((int)WordSwap(p.state1) * ko4);
	    p.sum += p.state2;
	  }

	  static long CS64_WordSwap(byte[] data, int dataLength, long initialState)
	  {
	    // Words are consumed two at a time: the first with key1 and the B1 to E1 constants, the
	    // second with key2 and the B2 to E2 constants. Both keys are forced odd.
	    int rounds = dataLength / CS_BLOCK_SIZE;
	    int key1 = ((int)Lo(initialState) | 1);
	    int key2 = ((int)Hi(initialState) | 1);
	    LoopParams p = new LoopParams();

	    for (; rounds > 1; rounds -= 2)
	    {
	      Iteration(key1, CSParve64Config.WS_B1, CSParve64Config.WS_C1, CSParve64Config.WS_D1, CSParve64Config.WS_E1, data, p);

	      Iteration(key2, CSParve64Config.WS_B2, CSParve64Config.WS_C2, CSParve64Config.WS_D2, CSParve64Config.WS_E2, data, p);
	    }

	    if (rounds == 1)
	    {
	      Iteration(key1, CSParve64Config.WS_B1, CSParve64Config.WS_C1, CSParve64Config.WS_D1, CSParve64Config.WS_E1, data, p);
	      FinalIteration(key2, CSParve64Config.WS_B2, CSParve64Config.WS_C2, CSParve64Config.WS_D2, CSParve64Config.WS_E2, p);
	    }

	    // The high half is the sum of every state2 and the low half is the last state2.
	    return MakeUInt64(p.sum, p.state2);
	  }

	  private static void ReversibleIteration(
	    int key,
	    int ko1,
	    int ko2,
	    int ko3,
	    int ko4,
	    int ko5,
	    byte[] data,
	    LoopParams p)
	  {
	    // state1 carries over from the previous call, whereas Iteration restarts from state2.
	    p.state1 += ReadUInt32(data, p.index++ * CS_BLOCK_SIZE);
	    p.state1 *= key;
	    p.state2 = WordSwap(p.state1);
	    // state2 keeps the rotated product so the ko5 term can still use it after state1 is
	    // overwritten.
	    p.state1 = p.state2 * ko1;
	    p.state1 = WordSwap(p.state1) * ko2;
	    p.state1 = WordSwap(p.state1) * ko3;
	    p.state1 = WordSwap(p.state1) * ko4;
	    p.state1 += p.state2 * ko5;
	    p.sum += p.state1;
	  }

	  private static void ReversibleFinalIteration(
	    int key,
	    int ko1,
	    int ko2,
	    int ko3,
	    int ko4,
	    int ko5,
	    LoopParams p)
	  {
	    p.state1 *= key;
	    p.state2 = WordSwap(p.state1);

	    p.state1 = p.state2 * ko1;
	    p.state1 = WordSwap(p.state1) * ko2;
	    p.state1 = WordSwap(p.state1) * ko3;
	    p.state1 = WordSwap(p.state1) * ko4;
	    p.state1 += p.state2 * ko5;
	    p.sum += p.state1;
	  }

	  static long CS64_Reversible(byte[] data, int dataLength, long initialState)
	  {
	    int rounds = dataLength / CS_BLOCK_SIZE;
	    int key1 = (int)Lo(initialState) | 1;
	    int key2 = (int)Hi(initialState) | 1;
	    LoopParams p = new LoopParams();

	    for (; rounds > 1; rounds -= 2)
	    {
	      ReversibleIteration(key1, CSParve64Config.REV_B1, CSParve64Config.REV_C1, CSParve64Config.REV_D1, CSParve64Config.REV_E1, 0, data, p);

	      ReversibleIteration(key2, CSParve64Config.REV_B2, CSParve64Config.REV_C2, CSParve64Config.REV_D2, CSParve64Config.REV_E2, 0, data, p);
	    }

	    if (rounds == 1)
	    {
	      ReversibleIteration(key1, CSParve64Config.REV_B1, CSParve64Config.REV_C1, CSParve64Config.REV_D1, CSParve64Config.REV_E1, 0, data, p);
	      ReversibleFinalIteration(key2, CSParve64Config.REV_B2, CSParve64Config.REV_C2, CSParve64Config.REV_D2, CSParve64Config.REV_E2, 0, p);
	    }

	    // The high half is the sum of every state1 and the low half is the last state1.
	    return MakeUInt64(p.sum, p.state1);
	  }
	}

	private static class MACHelper
	{
	  static long ParveCBCMAC(byte[] key, byte[] sbox, byte[] data, int dataLength)
	  {
	    // Chaining value. Each whole 8-byte block of data is XORed in and the result enciphered in
	    // place, and trailing bytes past the last whole block are ignored.
	    byte[] l = new byte[BLK_SIZE];

	    int blocks = dataLength / BLK_SIZE;
	    for (int i = 0; i < blocks; i++)
	    {
	      for (int j = 0; j < BLK_SIZE; j++)
	      {
	        l[j] ^= data[i * BLK_SIZE + j];
	      }

	      ParveEncryptBlock(key, sbox, l);
	    }

	    // The final chaining block, read big-endian, is the MAC.
	    return ReadUInt64(l, 0);
	  }

	  static void ParveEncryptBlock(byte[] key, byte[] sbox, byte[] data)
	  {
	    int sIndex, pIndex, round;
	    byte s;
	    // Rounds run from 8 down to 1 and the round number enters each table index, so
	    // ParveDecryptBlock must run them from 1 up to 8.
	    for (round = NUM_ROUNDS; round > 0; round--)
	    {
	      // Each of bytes 1 to 7 gets the table entry chosen by its key byte and the
	      // already-updated byte before it, then is rotated left by one bit.
	      for (pIndex = 0; pIndex < (BLK_SIZE - 1); pIndex++)
	      {
	        sIndex = 255 & (((int)key[pIndex]) + ((int)data[pIndex]) + round);
	        s = (byte)(data[pIndex + 1] + sbox[sIndex]);
	        data[pIndex + 1] = (byte)((s << 1) | ((s >> 7) & 1));
	      }

	      // Byte 0 closes the ring, keyed on byte 7, which is where the loop leaves pIndex.
	      sIndex = 255 & (key[pIndex] + data[pIndex] + round);
	      s = (byte)(data[0] + sbox[sIndex]);
	      data[0] = (byte)((s << 1) | ((s >> 7) & 1));
	    }
	  }

	  static void ParveDecryptBlock(byte[] key, byte[] sbox, byte[] data)
	  {
	    int sIndex, pIndex, round;
	    byte s, d;
	    // Reverses ParveEncryptBlock one step at a time: rotate right by one bit, then subtract
	    // the same table entry. Byte 0 goes first because it was enciphered last, then bytes 7
	    // down to 1, so each neighbour used in an index is in the state it had during encryption.
	    for (round = 1; round <= NUM_ROUNDS; round++)
	    {
	      int sOffset = 0, kOffset = 0;
	      d = data[sOffset];
	      d = (byte)(((byte)d << 7) | (((byte)d >> 1) & 127));
	      // & binds more loosely than +, so the whole sum is masked to 0 to 255.
	      sIndex = 255 & ((int)key[kOffset + (BLK_SIZE - 1)]) + ((int)data[sOffset + (BLK_SIZE - 1)]) + round;
	      s = sbox[sIndex];
	      d = (byte)(d - s);
	      data[sOffset] = d;
	      for (pIndex = (BLK_SIZE - 2); pIndex >= 0; pIndex--)
	      {
	        d = data[sOffset + 1 + pIndex];
	        d = (byte)(((byte)d << 7) | (((byte)d >> 1) & 127));
	        sIndex = 255 & ((int)key[pIndex + kOffset]) + ((int)data[pIndex + sOffset]) + round;
	        s = sbox[sIndex];
	        d = (byte)(d - s);
	        data[sOffset + 1 + pIndex] = d;
	      }
	    }
	  }

	  /**
	   * Same pair structure as CS64ComputeMAC, but 64-bit products are reduced by CS64Mod instead
	   * of wrapping at 2^32. The low and high halves of macKey give A1 and B1, and the seeds are
	   * used unchanged.
	   */
	  static long CS64_Modular(byte[] data, int dataLength, long macKey, int seedC, int seedD, int seedE)
	  {
	    int rounds = dataLength / CS_BLOCK_SIZE;
	    long A1 = CS64Mod(Lo(macKey));
	    long B1 = CS64Mod(Hi(macKey));
	    long C1 = (long)seedC & 0xffffffffL;
	    long D1 = (long)seedD & 0xffffffffL;
	    long E1 = (long)seedE & 0xffffffffL;

	    long T1 = ReadUInt32(data, 0) & 0xffffffffL;
	    long T2 = ReadUInt32(data, 4) & 0xffffffffL;
	    long LS1 = Lo(CS64Mod(CS64Mod(T1 * E1) * A1 + B1));
	    long LI1 = CS64Mod(CS64Mod(LS1 + T2) * C1 + D1);
	    long LS2 = LS1 + 0 + LI1;

	    for (int i = 1, j = 2; i < (rounds >> 1); i++)
	    {
	      T1 = ReadUInt32(data, j++ * CS_BLOCK_SIZE) & 0xffffffffL;
	      T2 = ReadUInt32(data, j++ * CS_BLOCK_SIZE) & 0xffffffffL;
	      LS1 = Lo(CS64Mod(CS64Mod(T1 * E1 + LI1) * A1 + B1));

	      LI1 = Lo(CS64Mod(CS64Mod(LS1 + T2) * C1 + D1));
	      LS2 += LS1 + LI1;
	    }

	    // The final values get B1 and D1 added. The result packs LS2 in the high half and LI1 in
	    // the low half.
	    LI1 = CS64Mod(Lo(LI1) + B1);
	    LS2 = Lo(CS64Mod(LS2 + D1));
	    LI1 = Lo(LI1);

	    return MakeUInt64((int)LS2, (int)LI1);
	  }

	  // reduces modulo 2^31 - 1
	  private static long CS64Mod(long number)
	  {
	    // Uses 2^32 ≡ 2 modulo 2^31 - 1: the high 32 bits are doubled and added to the low 32
	    // bits, each with one conditional subtraction. For example, 2^32 gives t1 = 0 and t2 = 2,
	    // so the result is 2.
	    long t1 = Lo(number);
	    long t2 = Hi(number);
	    int mod = MODULUS;
	    t2 = Lo(t2 << 1);
	    t2 = (t2 >= mod) ? t2 - mod : t2;
	    t1 = Lo(t1);
	    t1 = (t1 >= mod) ? t1 - mod : t1;
	    t2 = t2 + t1;
	    t2 = (t2 >= mod) ? t2 - mod : t2;
	    return t2;
	  }
	}
	  /**
	   * The CBC-MAC keys a CS64Key, which is stored on helper for Encrypt and Decrypt. Its
	   * multiply-add MAC over all dataLength/4 words is then XORed into the CBC-MAC.
	   */
	  private static long CS64Hash(byte[] key, byte[] sbox, int seedC, int seedD, int seedE, byte[] data, int dataLength, Helper helper)
	  {
	    long h = CSParve64.MACHelper.ParveCBCMAC(key, sbox, data, dataLength);
	    helper.CsKey = new CS64Key(h, seedC, seedD, seedE);

	    h ^= helper.CsKey.CS64ComputeMAC(data, dataLength >> 2);

	    return h;
	  }

	  /**
	   * Each stage is keyed by the hash so far, so reordering the steps changes the result.
	   */
	  private static long CS64Parve_Combined(byte[] key, byte[] sbox, int seedC, int seedD, int seedE, byte[] data, int dataLength)
	  {
	    long h = CSParve64.MACHelper.ParveCBCMAC(key, sbox, data, dataLength);
	    h ^= CSParve64.MACHelper.CS64_Modular(data, dataLength, h, seedC, seedD, seedE);
	    h ^= CSParve64.WordSwapHelper.CS64_WordSwap(data, dataLength, h);
	    h ^= CSParve64.WordSwapHelper.CS64_Reversible(data, dataLength, h);
	    return h;
	  }

	  /**
	   * Keystream generator built on the RC4 key schedule and output step. It XORs each 32-bit
	   * word with a mask that also depends on a running hash and a table of 32 key words.
	   */
	  private static class BV4Key
	{

	  /**
	   * Running multiplier, first drawn from the keystream and then advanced per word by BV4Crypt.
	   */
	  private int hashState;

	  private int RC4_TABLESIZE = 256;
	  private int BV4_Y_TABLESIZE = 32;

	  private byte[] rc4State = new byte[RC4_TABLESIZE];
	  private byte rc4I, rc4J;
	  
	  private int[] keyWords = new int[BV4_Y_TABLESIZE];

	  BV4Key(byte[] key)
	  {
	    // RC4 key schedule that repeats the key cyclically. Signed byte values still index
	    // correctly because each sum is masked to 0 to 255.
	    byte[] s = this.rc4State;
	    this.rc4I = this.rc4J = (byte)0;

	    int i = 0, j = 0, k = 0;
	    for (i = 0; i < RC4_TABLESIZE; i++)
	    {
	      s[i] = (byte)i;
	    }

	    i = j = 0;
	    for (i = 0; i < RC4_TABLESIZE; i++)
	    {
	      j = (RC4_TABLESIZE - 1) & (j + (int)s[i] + (int)key[k]);
	      byte temp = s[i];
	      s[i] = s[j];
	      s[j] = temp;
	      k++;
	      if (k == key.length)
	      {
	        k = 0;
	      }
	    }

	    RC4Fill();
	  }

	  private void RC4Fill()
	  {
	    int i = this.rc4I, j = this.rc4J;

	    byte[] s = this.rc4State;

	    // 132 bytes: the first four become hashState and the next 128 become the 32 keyWords, all
	    // read big-endian.
	    byte[] rc4Stream = new byte[(BV4_Y_TABLESIZE + 1) * 4];
	    int total;
	    int z;
	    byte t;
	    for (z = 0; z < rc4Stream.length; z++)
	    {
	      i = (i + 1) & (RC4_TABLESIZE - 1);
	      t = s[i];
	      j = (j + (int)t) & (RC4_TABLESIZE - 1);
	      s[i] = s[j];
	      s[j] = t;
	      total = (int)t + (int)s[i];
	      rc4Stream[z] = (byte)s[total & (RC4_TABLESIZE - 1)];
	    }

	    this.rc4I = (byte)i;
	    this.rc4J = (byte)j;

	    this.hashState = CSParve64.ReadUInt32(rc4Stream, 0);

	    for (z = 0; z < this.keyWords.length; z++)
	    {
	      this.keyWords[z] = CSParve64.ReadUInt32(rc4Stream, (z + 1) * 4);
	    }
	  }

	  void BV4Crypt(int data_length, byte[] data)
	  {
	    int i = this.rc4I, j = this.rc4J;
	    byte t;
	    int rc4Total;
	    byte[] s = this.rc4State;

	    long hash = (long)this.hashState & 0xffffffffL;

	    long dLength = data_length;
	    int dIndex = 0;
	    // Only whole 4-byte words are processed, data_length/4 of them.
	    for (long z = (dLength >> 2); z-- > 0;)
	    {
	      i = (i + 1) & (RC4_TABLESIZE - 1);
	      t = s[i];

	      j = (j + (int)t) & (RC4_TABLESIZE - 1);
	      s[i] = s[j];
	      s[j] = t;

	      rc4Total = (((int)s[i] + (int)s[j])) & 0xff;
	      int index = dIndex << 2;
	      int value = CSParve64.ReadUInt32(data, index);
	      // The keystream byte is multiplied by hash, and the low 32 bits of the product mask the
	      // word.
	      int mask = (int)(((long)s[(RC4_TABLESIZE - 1) & rc4Total] & 0xffL) * hash);
	      int masked = value ^ mask;
	      dIndex++;
	      CSParve64.WriteUInt32(masked, data, index);

	      // hash and the state update depend only on the keystream and keyWords, never on data. A
	      // fresh key with the same bytes therefore restores the input, which CS64Decrypt relies
	      // on.
	      hash += (long)this.keyWords[(BV4_Y_TABLESIZE - 1) & rc4Total];
	      s[rc4Total] += (byte)((int)this.keyWords[(BV4_Y_TABLESIZE - 1) & rc4Total]);
	    }

	    this.rc4I = (byte)i;
	    this.rc4J = (byte)j;
	    this.hashState = (int)hash;
	  }

	}

	private static void CS64Encrypt(byte[] key, CS64Key hashKey, byte[] sbox, byte[] data, int dataLength)
	  {
	    // The MAC covers the whole range, including the last eight bytes that are replaced next;
	    // CS64Decrypt recovers those bytes from it through CS64InvertMAC.
	    long h = hashKey.CS64ComputeMAC(data, dataLength >> 2);

	    byte[] h_out = new byte[BLK_SIZE];
	    WriteUInt64(h, h_out, 0);

	    MACHelper.ParveEncryptBlock(key, sbox, h_out);

	    int h_outIdx = dataLength - BLK_SIZE;
	    System.arraycopy(h_out, 0, data, h_outIdx, BLK_SIZE);

	    // The enciphered MAC block keys the stream over the preceding bytes, so Decrypt can
	    // rebuild the same stream from the stored tail.
	    new BV4Key(h_out).BV4Crypt(h_outIdx, data);
	  }

	  private static void CS64Decrypt(byte[] key, CS64Key hashKey, byte[] sbox, byte[] data, int dataLength)
	  {
	    byte[] h_out = new byte[BLK_SIZE];

	    int h_outIdx = dataLength - BLK_SIZE;
	    System.arraycopy(data, h_outIdx, h_out, 0, BLK_SIZE);
	    // The mask must be removed before CS64InvertMAC, which reads the restored earlier words.
	    new BV4Key(h_out).BV4Crypt(h_outIdx, data);

	    // Deciphering the tail yields the MAC value that Encrypt computed.
	    MACHelper.ParveDecryptBlock(key, sbox, h_out);

	    h_outIdx = dataLength - BLK_SIZE;
	    WriteUInt64(hashKey.CS64InvertMAC(data, dataLength, ReadUInt64(h_out, 0)), data, h_outIdx);
	  }

	  private static void WriteUInt64(long t, byte[] data, int startIndex)
	  {
	    int i = startIndex;
	    data[i++] = (byte)(t >> 56);
	    data[i++] = (byte)(t >> 48);
	    data[i++] = (byte)(t >> 40);
	    data[i++] = (byte)(t >> 32);
	    data[i++] = (byte)(t >> 24);
	    data[i++] = (byte)(t >> 16);
	    data[i++] = (byte)(t >> 8);
	    data[i++] = (byte)t;
	  }

	  /**
	   * Big-endian. Each byte is masked with 0xff so that sign extension does not spill into
	   * higher bits.
	   */
	  private static long ReadUInt64(byte[] data, int startIndex)
	  {
	    long hi = (long)(
	      ((long)data[startIndex] & 0xffL) << 56 |
	      ((long)data[startIndex + 1] & 0xffL) << 48 |
	      ((long)data[startIndex + 2] & 0xffL) << 40 |
	      ((long)data[startIndex + 3] & 0xffL) << 32);

	    long lo = (long)(
	      ((long)data[startIndex + 4] & 0xffL) << 24 |
	      ((long)data[startIndex + 5] & 0xffL) << 16 |
	      ((long)data[startIndex + 6] & 0xffL) << 8 |
	      ((long)data[startIndex + 7] & 0xffL));

	    return hi | lo;
	  }

	  private static void WriteUInt32(int t, byte[] data, int startIndex)
	  {
	    int i = startIndex;
	    data[i++] = (byte)(t >>> 24);
	    data[i++] = (byte)(t >>> 16);
	    data[i++] = (byte)(t >>> 8);
	    data[i++] = (byte)t;
	  }

	  /**
	   * Big-endian, with each byte masked so that negative bytes do not set higher bits.
	   */
	  private static int ReadUInt32(byte[] data, int startIndex)
	  {
	    int hi = (int)(
	      (data[startIndex] & 0xff) << 24 |
	      (data[startIndex + 1] & 0xff) << 16 |
	      (data[startIndex + 2] & 0xff) << 8);
	    int lo = (int)(data[startIndex + 3] & 0xff);
	    return hi | lo;
	  }

	  /**
	   * Returns the high 32 bits as an unsigned value held in a long.
	   */
	  private static long Hi(long l)
	  {
	    return (long)((l >> 32) & 0xffffffffL);
	  }

	  private static long Lo(long l)
	  {
	    return (long)(l & 0xffffffffL);
	  }

	  /**
	   * The low int is masked so that its sign does not fill the high half.
	   */
	  private static long MakeUInt64(int hi, int lo)
	  {
	    return ((long)(long)hi << 32) | ((long)(long)lo & 0xffffffffL);
	  }

/**
 * Multipliers for the word-swap (WS_) and reversible (REV_) passes. Suffix 1 goes with key1 and
 * suffix 2 with key2.
 */
static class CSParve64Config {

  static final int  REV_B1 = -1396992403;
  static final int  REV_B2 = 1708849391;
  static final int  REV_C1 = -1651782415;
  static final int  REV_C2 = 413217561;
  static final int  REV_D1 = 2032963901;
  static final int  REV_D2 = 1824744093;
  static final int  REV_E1 = -1328225133;
  static final int   REV_E2 = 1082356119;
	static final int WS_B1 = 817042533; 
    static final int WS_B2 = 1488610021;
    static final int WS_C1 = 957654963;
    static final int WS_C2 = 1525158095;
    static final int WS_D1 = 2008139383;
    static final int WS_D2 = 224458411;
    static final int WS_E1 = -1584789045;
    static final int WS_E2 = -530701063;

}

}
