/*
 * Integer-only angle helpers. angleBetween gives the heading from one point to another in whole
 * degrees, in 5 degree steps, with up (negative y) as 0, right as 90, down as 180 and left as 270.
 * snapAngle rounds an angle to the nearest of 16 compass directions. angleBetween writes the
 * offset into shared scratch vectors and gets the cosine against a fixed upward vector as a dot
 * product times 1000 over lengths from vLength. It then picks the 5 degree slot with findIndex on
 * cosTable and the quadrant from the signs. Both tables are filled once in the static initializer.
 */
package unnamed;

import java.util.Random;

public final class AngleUtil
{
	/**
	 * Descending table searched by findIndex; a slot index times 5 is an angle in degrees.
	 */
	private static short[] cosTable;
	
	/**
	 * Scratch vectors rewritten at the start of each angleBetween call: vX0 is the fixed upward
	 * reference and vX1 the offset to the target.
	 */
	private static final int[] vX0 = new int[2];
	private static final int[] vX1 = new int[2];
	/**
	 * Seed values for vLength, read as unsigned through & 255; entry 0 is never set and stays 0.
	 */
	private static final byte[] sqrtTable = new byte[256];
	
	// Integer square root of the squared vector length, seeded from a lookup table.
	private static int vLength(int[] vector)
	{
		long x = (long)vector[0];
		long y = (long)vector[1];
		boolean scaled = false;
		// The squares are summed in long because two int components can overflow int.
		long sumSq = (x * x) + (y * y);
		int i = (int)sumSq;
		
		// When the sum does not fit in int it is divided by 256 with rounding. The root is then
		// taken of sum/256 and multiplied back by 16 at the end, so the low bits are lost.
		if(sumSq != (long)i)
		{
			scaled = true;
			
			i = (int)(sumSq + 128L >> 8);
		}
		
		int j = i;
		int k = i;
		
		// Each range of j picks a table slot from the top bits of j and shifts the seed up to the
		// root's scale. Larger ranges refine it with one or two Newton steps, (k + 1 + j / k) >> 1
		// because >> binds after +, and lower k by one if it overshoots. Example for vX0 = (0,
		// -5000): j = 25000000 takes the >> 18 branch and refines to k = 5000, whose square equals
		// j, so no correction is made.
		if(i >= 65536)
		{
			if(j >= 16777216)
			{
				if(j >= 268435456)
				{
					if(j >= 1073741824)
					{
						k = ((sqrtTable[j >> 24] & 255) << 8);
					}
					else
					{
						k = ((sqrtTable[j >> 22] & 255) << 7);
					}
				}
				else if(j >= 67108864)
				{
					k = ((sqrtTable[j >> 20] & 255) << 6);
				}
				else
				{
					k = ((sqrtTable[j >> 18] & 255) << 5);
				}
				
				k = k + 1 + j / k >> 1;
				k = k + 1 + j / k >> 1;
				
				if(k * k > j)
				{
					--k;
				}
			}
			else
			{
				if(j >= 1048576)
				{
					if(j >= 4194304)
					{
						k = ((sqrtTable[j >> 16] & 255) << 4);
					}
					else
					{
						k = ((sqrtTable[j >> 14] & 255) << 3);
					}
				}
				else if(j >= 262144)
				{
					k = ((sqrtTable[j >> 12] & 255) << 2);
				}
				else
				{
					k = ((sqrtTable[j >> 10] & 255) << 1);
				}
				
				k = k + 1 + j / k >> 1;
				
				if(k * k > j)
				{
					--k;
				}
			}
		}
		else if(j >= 256)
		{
			if(j >= 4096)
			{
				if(j >= 16384)
				{
					k = (sqrtTable[j >> 8] & 255) + 1;
				}
				else
				{
					k = ((sqrtTable[j >> 6] & 255) >> 1) + 1;
				}
			}
			else if(j >= 1024)
			{
				k = ((sqrtTable[j >> 4] & 255) >> 2) + 1;
			}
			else
			{
				k = ((sqrtTable[j >> 2] & 255) >> 3) + 1;
			}
			
			if(k * k > j)
			{
				--k;
			}
		}
		else if(j >= 0)
		{
			// Below 256 the root is the table entry's top four bits, with no correction.
			k = (sqrtTable[j] & 255) >> 4;
		}
		else
		{
			k = -1;
		}
		
		if(scaled)
		{
			k <<= 4;
		}
		
		return k;
	}
	
	public static final int angleBetween(int srcX, int srcY, int tgtX, int tgtY)
	{
		// Identical points have no direction, so 0 is returned instead of dividing by a zero
		// length.
		if(tgtX == srcX && tgtY == srcY)
		{
			return 0;
		}
		
		// The reference points straight up, so the cosine alone fixes the angle from up and only
		// the side, left or right, is left open.
		vX0[0] = 0;
		vX0[1] = -5000;
		vX1[0] = tgtX - srcX;
		vX1[1] = tgtY - srcY;
		
		boolean biggerX = false;
		
		// biggerX is true when the target lies left of the source (negative x offset), which
		// selects the 180 to 360 half.
		if(vX0[0] > vX1[0])
		{
			biggerX = true;
		}
		
		// Cosine of the angle between the vectors, times 1000 and truncated toward zero. For a
		// target 100 straight up: (-5000 * -100) * 1000 / (5000 * 100) = 1000.
		long f = ((vX0[0] * vX1[0]) + (vX0[1] * vX1[1])) * 1000L / (vLength(vX0) * vLength(vX1));
		
		// Exactly up or exactly down skips the table search.
		if(f == 1000L)
		{
			return 0;
		}
		
		if(f == -1000L)
		{
			return 180;
		}
		
		// Right half. A negative f means below the horizontal, so the result is 90 plus the
		// mirrored slot: f = -500 gives findIndex(500) = 12 and 90 + (18 - 12) * 5 = 120. A
		// positive f maps straight to slot * 5, and f = 0 is exactly right, 90.
		if(!biggerX)
		{
			if(f < 0L)
			{
				if(f * -1L != 0L)
				{
					return 90 + (cosTable.length - 1 - findIndex((int)(f * -1L))) * 5;
				}
				
				return 90;
			}
			else if(f != 0L)
			{
				return findIndex((int)f) * 5;
			}
			
			return 90;
		}
		else if(f > 0L)
		{
			return 270 + (cosTable.length - 1 - findIndex((int)f)) * 5;
		}
		else if(f * -1L != 0L)
		{
			return 180 + findIndex((int)(f * -1L)) * 5;
		}
		
		return 270;
	}
	
	/**
	 * Returns the slot just before the first table entry smaller than cosine, that is, the last 5
	 * degree step whose cosine is at least the input. For 900, entry 6 (866) is the first below
	 * it, so 5 (25 degrees) is returned. An input above 996 returns 0 from the first test. Because
	 * the last entry is 0, any positive input returns by index 18 at the latest.
	 */
	private static int findIndex(int cosine)
	{
		int i = 1;
		
		while(i < cosTable.length)
		{
			if(cosine > cosTable[i])
			{
				return i - 1;
			}
			
			++i;
		}
		
		return 0;
	}
	
	/**
	 * Returns the nearest of 16 candidate headings, measured the short way round. Candidates start
	 * at 0 and step by 360/16 = 22 in integer math, but the step is 23 whenever that lands on a
	 * multiple of 45. This gives 0, 22, 45, 67, 90, 112 and so on up to 315 and 337, so every
	 * multiple of 45 is a candidate. Ties keep the earlier candidate because the test is strict.
	 * Example: 350 is 13 from 337 but 10 from 0, so 0 is returned.
	 */
	public static int snapAngle(int angle)
	{
		int idx = 0;
		int best = 0;
		int spread = 360 / 16;
		int bestDist = Integer.MAX_VALUE;
		
		int target = normalizeAngle(angle, 0, 360);
		
		int count = 16;
		
		while(count-- > 0)
		{
			int dist = Math.abs(target - idx);
			dist = Math.min(dist, 360 - dist); // the short way round the circle
			
			if(dist < bestDist)
			{
				bestDist = dist;
				best = idx;
			}
			
			if((idx + spread + 1) % 45 != 0)
			{
				idx = normalizeAngle(idx + spread + 0, 0, 360);
			}
			else
			{
				idx = normalizeAngle(idx + spread + 1, 0, 360);
			}
		}
		
		return best;
	}
	
	/**
	 * Wraps by a single turn: -30 becomes 330 and 400 becomes 40, but -400 or 800 stay outside 0
	 * to 359. min and max are not read.
	 */
	private static int normalizeAngle(int angle, int min, int max)
	{
		int i = angle;
		
		if(i < 0)
		{
			i += 360;
		}
		else if(i >= 360)
		{
			i -= 360;
		}
		
		return i;
	}
	
	static 
	{
		Random random = new Random(System.currentTimeMillis());
		
		sqrtTable[1] = 16;
		sqrtTable[2] = 22;
		sqrtTable[3] = 27;
		sqrtTable[4] = 32;
		sqrtTable[5] = 35;
		sqrtTable[6] = 39;
		sqrtTable[7] = 42;
		sqrtTable[8] = 45;
		sqrtTable[9] = 48;
		sqrtTable[10] = 50;
		sqrtTable[11] = 53;
		sqrtTable[12] = 55;
		sqrtTable[13] = 57;
		sqrtTable[14] = 59;
		sqrtTable[15] = 61;
		sqrtTable[16] = 64;
		sqrtTable[17] = 65;
		sqrtTable[18] = 67;
		sqrtTable[19] = 69;
		sqrtTable[20] = 71;
		sqrtTable[21] = 73;
		sqrtTable[22] = 75;
		sqrtTable[23] = 76;
		sqrtTable[24] = 78;
		sqrtTable[25] = 80;
		sqrtTable[26] = 81;
		sqrtTable[27] = 83;
		sqrtTable[28] = 84;
		sqrtTable[29] = 86;
		sqrtTable[30] = 87;
		sqrtTable[31] = 89;
		sqrtTable[32] = 90;
		sqrtTable[33] = 91;
		sqrtTable[34] = 93;
		sqrtTable[35] = 94;
		sqrtTable[36] = 96;
		sqrtTable[37] = 97;
		sqrtTable[38] = 98;
		sqrtTable[39] = 99;
		sqrtTable[40] = 101;
		sqrtTable[41] = 102;
		sqrtTable[42] = 103;
		sqrtTable[43] = 104;
		sqrtTable[44] = 106;
		sqrtTable[45] = 107;
		sqrtTable[46] = 108;
		sqrtTable[47] = 109;
		sqrtTable[48] = 110;
		sqrtTable[49] = 112;
		sqrtTable[50] = 113;
		sqrtTable[51] = 114;
		sqrtTable[52] = 115;
		sqrtTable[53] = 116;
		sqrtTable[54] = 117;
		sqrtTable[55] = 118;
		sqrtTable[56] = 119;
		sqrtTable[57] = 120;
		sqrtTable[58] = 121;
		sqrtTable[59] = 122;
		sqrtTable[60] = 123;
		sqrtTable[61] = 124;
		sqrtTable[62] = 125;
		sqrtTable[63] = 126;
		sqrtTable[64] = -128;
		sqrtTable[65] = -128;
		sqrtTable[66] = -127;
		sqrtTable[67] = -126;
		sqrtTable[68] = -125;
		sqrtTable[69] = -124;
		sqrtTable[70] = -123;
		sqrtTable[71] = -122;
		sqrtTable[72] = -121;
		sqrtTable[73] = -120;
		sqrtTable[74] = -119;
		sqrtTable[75] = -118;
		sqrtTable[76] = -117;
		sqrtTable[77] = -116;
		sqrtTable[78] = -115;
		sqrtTable[79] = -114;
		sqrtTable[80] = -113;
		sqrtTable[81] = -112;
		sqrtTable[82] = -112;
		sqrtTable[83] = -111;
		sqrtTable[84] = -110;
		sqrtTable[85] = -109;
		sqrtTable[86] = -108;
		sqrtTable[87] = -107;
		sqrtTable[88] = -106;
		sqrtTable[89] = -106;
		sqrtTable[90] = -105;
		sqrtTable[91] = -104;
		sqrtTable[92] = -103;
		sqrtTable[93] = -102;
		sqrtTable[94] = -101;
		sqrtTable[95] = -101;
		sqrtTable[96] = -100;
		sqrtTable[97] = -99;
		sqrtTable[98] = -98;
		sqrtTable[99] = -97;
		sqrtTable[100] = -96;
		sqrtTable[101] = -96;
		sqrtTable[102] = -95;
		sqrtTable[103] = -94;
		sqrtTable[104] = -93;
		sqrtTable[105] = -93;
		sqrtTable[106] = -92;
		sqrtTable[107] = -91;
		sqrtTable[108] = -90;
		sqrtTable[109] = -89;
		sqrtTable[110] = -89;
		sqrtTable[111] = -88;
		sqrtTable[112] = -87;
		sqrtTable[113] = -86;
		sqrtTable[114] = -86;
		sqrtTable[115] = -85;
		sqrtTable[116] = -84;
		sqrtTable[117] = -83;
		sqrtTable[118] = -83;
		sqrtTable[119] = -82;
		sqrtTable[120] = -81;
		sqrtTable[121] = -80;
		sqrtTable[122] = -80;
		sqrtTable[123] = -79;
		sqrtTable[124] = -78;
		sqrtTable[125] = -78;
		sqrtTable[126] = -77;
		sqrtTable[127] = -76;
		sqrtTable[128] = -75;
		sqrtTable[129] = -75;
		sqrtTable[130] = -74;
		sqrtTable[131] = -73;
		sqrtTable[132] = -73;
		sqrtTable[133] = -72;
		sqrtTable[134] = -71;
		sqrtTable[135] = -71;
		sqrtTable[136] = -70;
		sqrtTable[137] = -69;
		sqrtTable[138] = -69;
		sqrtTable[139] = -68;
		sqrtTable[140] = -67;
		sqrtTable[141] = -67;
		sqrtTable[142] = -66;
		sqrtTable[143] = -65;
		sqrtTable[144] = -64;
		sqrtTable[145] = -64;
		sqrtTable[146] = -63;
		sqrtTable[147] = -63;
		sqrtTable[148] = -62;
		sqrtTable[149] = -61;
		sqrtTable[150] = -61;
		sqrtTable[151] = -60;
		sqrtTable[152] = -59;
		sqrtTable[153] = -59;
		sqrtTable[154] = -58;
		sqrtTable[155] = -57;
		sqrtTable[156] = -57;
		sqrtTable[157] = -56;
		sqrtTable[158] = -55;
		sqrtTable[159] = -55;
		sqrtTable[160] = -54;
		sqrtTable[161] = -53;
		sqrtTable[162] = -53;
		sqrtTable[163] = -52;
		sqrtTable[164] = -52;
		sqrtTable[165] = -51;
		sqrtTable[166] = -50;
		sqrtTable[167] = -50;
		sqrtTable[168] = -49;
		sqrtTable[169] = -48;
		sqrtTable[170] = -48;
		sqrtTable[171] = -47;
		sqrtTable[172] = -47;
		sqrtTable[173] = -46;
		sqrtTable[174] = -45;
		sqrtTable[175] = -45;
		sqrtTable[176] = -44;
		sqrtTable[177] = -44;
		sqrtTable[178] = -43;
		sqrtTable[179] = -42;
		sqrtTable[180] = -42;
		sqrtTable[181] = -41;
		sqrtTable[182] = -41;
		sqrtTable[183] = -40;
		sqrtTable[184] = -39;
		sqrtTable[185] = -39;
		sqrtTable[186] = -38;
		sqrtTable[187] = -38;
		sqrtTable[188] = -37;
		sqrtTable[189] = -37;
		sqrtTable[190] = -36;
		sqrtTable[191] = -35;
		sqrtTable[192] = -35;
		sqrtTable[193] = -34;
		sqrtTable[194] = -34;
		sqrtTable[195] = -33;
		sqrtTable[196] = -32;
		sqrtTable[197] = -32;
		sqrtTable[198] = -31;
		sqrtTable[199] = -31;
		sqrtTable[200] = -30;
		sqrtTable[201] = -30;
		sqrtTable[202] = -29;
		sqrtTable[203] = -29;
		sqrtTable[204] = -28;
		sqrtTable[205] = -27;
		sqrtTable[206] = -27;
		sqrtTable[207] = -26;
		sqrtTable[208] = -26;
		sqrtTable[209] = -25;
		sqrtTable[210] = -25;
		sqrtTable[211] = -24;
		sqrtTable[212] = -24;
		sqrtTable[213] = -23;
		sqrtTable[214] = -22;
		sqrtTable[215] = -22;
		sqrtTable[216] = -21;
		sqrtTable[217] = -21;
		sqrtTable[218] = -20;
		sqrtTable[219] = -20;
		sqrtTable[220] = -19;
		sqrtTable[221] = -19;
		sqrtTable[222] = -18;
		sqrtTable[223] = -18;
		sqrtTable[224] = -17;
		sqrtTable[225] = -16;
		sqrtTable[226] = -16;
		sqrtTable[227] = -15;
		sqrtTable[228] = -15;
		sqrtTable[229] = -14;
		sqrtTable[230] = -14;
		sqrtTable[231] = -13;
		sqrtTable[232] = -13;
		sqrtTable[233] = -12;
		sqrtTable[234] = -12;
		sqrtTable[235] = -11;
		sqrtTable[236] = -11;
		sqrtTable[237] = -10;
		sqrtTable[238] = -10;
		sqrtTable[239] = -9;
		sqrtTable[240] = -9;
		sqrtTable[241] = -8;
		sqrtTable[242] = -8;
		sqrtTable[243] = -7;
		sqrtTable[244] = -7;
		sqrtTable[245] = -6;
		sqrtTable[246] = -6;
		sqrtTable[247] = -5;
		sqrtTable[248] = -5;
		sqrtTable[249] = -4;
		sqrtTable[250] = -4;
		sqrtTable[251] = -3;
		sqrtTable[252] = -3;
		sqrtTable[253] = -2;
		sqrtTable[254] = -2;
		sqrtTable[255] = -1;
		
		byte[] cosInt = new byte[180];
		
		cosInt[1] = 4;
		cosInt[2] = 9;
		cosInt[3] = 13;
		cosInt[4] = 18;
		cosInt[5] = 22;
		cosInt[6] = 27;
		cosInt[7] = 31;
		cosInt[8] = 35;
		cosInt[9] = 40;
		cosInt[10] = 44;
		cosInt[11] = 49;
		cosInt[12] = 53;
		cosInt[13] = 57;
		cosInt[14] = 62;
		cosInt[15] = 66;
		cosInt[16] = 70;
		cosInt[17] = 75;
		cosInt[18] = 79;
		cosInt[19] = 83;
		cosInt[20] = 87;
		cosInt[21] = 91;
		cosInt[22] = 96;
		cosInt[23] = 100;
		cosInt[24] = 104;
		cosInt[25] = 108;
		cosInt[26] = 112;
		cosInt[27] = 116;
		cosInt[28] = 120;
		cosInt[29] = 124;
		cosInt[30] = -128;
		cosInt[31] = -125;
		cosInt[32] = -121;
		cosInt[33] = -117;
		cosInt[34] = -113;
		cosInt[35] = -110;
		cosInt[36] = -106;
		cosInt[37] = -103;
		cosInt[38] = -99;
		cosInt[39] = -96;
		cosInt[40] = -92;
		cosInt[41] = -89;
		cosInt[42] = -85;
		cosInt[43] = -82;
		cosInt[44] = -79;
		cosInt[45] = -76;
		cosInt[46] = -73;
		cosInt[47] = -70;
		cosInt[48] = -66;
		cosInt[49] = -64;
		cosInt[50] = -61;
		cosInt[51] = -58;
		cosInt[52] = -55;
		cosInt[53] = -52;
		cosInt[54] = -50;
		cosInt[55] = -47;
		cosInt[56] = -45;
		cosInt[57] = -42;
		cosInt[58] = -40;
		cosInt[59] = -37;
		cosInt[60] = -35;
		cosInt[61] = -33;
		cosInt[62] = -31;
		cosInt[63] = -29;
		cosInt[64] = -27;
		cosInt[65] = -25;
		cosInt[66] = -23;
		cosInt[67] = -21;
		cosInt[68] = -20;
		cosInt[69] = -18;
		cosInt[70] = -16;
		cosInt[71] = -15;
		cosInt[72] = -13;
		cosInt[73] = -12;
		cosInt[74] = -11;
		cosInt[75] = -10;
		cosInt[76] = -9;
		cosInt[77] = -8;
		cosInt[78] = -7;
		cosInt[79] = -6;
		cosInt[80] = -5;
		cosInt[81] = -4;
		cosInt[82] = -3;
		cosInt[83] = -3;
		cosInt[84] = -2;
		cosInt[85] = -2;
		cosInt[86] = -2;
		cosInt[87] = -1;
		cosInt[88] = -1;
		cosInt[89] = -1;
		cosInt[90] = -1;
		cosInt[91] = -1;
		cosInt[92] = -1;
		cosInt[93] = -1;
		cosInt[94] = -2;
		cosInt[95] = -2;
		cosInt[96] = -2;
		cosInt[97] = -3;
		cosInt[98] = -3;
		cosInt[99] = -4;
		cosInt[100] = -5;
		cosInt[101] = -6;
		cosInt[102] = -7;
		cosInt[103] = -8;
		cosInt[104] = -9;
		cosInt[105] = -10;
		cosInt[106] = -11;
		cosInt[107] = -12;
		cosInt[108] = -13;
		cosInt[109] = -15;
		cosInt[110] = -16;
		cosInt[111] = -18;
		cosInt[112] = -20;
		cosInt[113] = -21;
		cosInt[114] = -23;
		cosInt[115] = -25;
		cosInt[116] = -27;
		cosInt[117] = -29;
		cosInt[118] = -31;
		cosInt[119] = -33;
		cosInt[120] = -35;
		cosInt[121] = -37;
		cosInt[122] = -40;
		cosInt[123] = -42;
		cosInt[124] = -45;
		cosInt[125] = -47;
		cosInt[126] = -50;
		cosInt[127] = -52;
		cosInt[128] = -55;
		cosInt[129] = -58;
		cosInt[130] = -61;
		cosInt[131] = -64;
		cosInt[132] = -66;
		cosInt[133] = -70;
		cosInt[134] = -73;
		cosInt[135] = -76;
		cosInt[136] = -79;
		cosInt[137] = -82;
		cosInt[138] = -85;
		cosInt[139] = -89;
		cosInt[140] = -92;
		cosInt[141] = -96;
		cosInt[142] = -99;
		cosInt[143] = -103;
		cosInt[144] = -106;
		cosInt[145] = -110;
		cosInt[146] = -113;
		cosInt[147] = -117;
		cosInt[148] = -121;
		cosInt[149] = -125;
		cosInt[150] = -128;
		cosInt[151] = 124;
		cosInt[152] = 120;
		cosInt[153] = 116;
		cosInt[154] = 112;
		cosInt[155] = 108;
		cosInt[156] = 104;
		cosInt[157] = 100;
		cosInt[158] = 96;
		cosInt[159] = 91;
		cosInt[160] = 87;
		cosInt[161] = 83;
		cosInt[162] = 79;
		cosInt[163] = 75;
		cosInt[164] = 70;
		cosInt[165] = 66;
		cosInt[166] = 62;
		cosInt[167] = 57;
		cosInt[168] = 53;
		cosInt[169] = 49;
		cosInt[170] = 44;
		cosInt[171] = 40;
		cosInt[172] = 35;
		cosInt[173] = 31;
		cosInt[174] = 27;
		cosInt[175] = 22;
		cosInt[176] = 18;
		cosInt[177] = 13;
		cosInt[178] = 9;
		cosInt[179] = 4;
		
		// Cosine times 1000 in 5 degree steps from 0 to 90 degrees.
		cosTable = new short[19];
		// Slot 18 is never assigned and keeps the default 0, the cosine of 90 degrees. findIndex
		// relies on it to stop for small positive inputs.
		cosTable[0] = 1000;
		cosTable[1] = 996;
		cosTable[2] = 984;
		cosTable[3] = 965;
		cosTable[4] = 939;
		cosTable[5] = 906;
		cosTable[6] = 866;
		cosTable[7] = 819;
		cosTable[8] = 766;
		cosTable[9] = 707;
		cosTable[10] = 642;
		cosTable[11] = 573;
		cosTable[12] = 500;
		cosTable[13] = 422;
		cosTable[14] = 342;
		cosTable[15] = 258;
		cosTable[16] = 173;
		cosTable[17] = 87;
	}
}
