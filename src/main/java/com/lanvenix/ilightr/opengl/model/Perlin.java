/*
 * Builds 1D gradient noise summed over octaves. The first _noise1 call builds static tables once,
 * guarded by start: a shuffled permutation p and random gradients, with the first B+2 entries
 * copied past index B so lookups never wrap.
 */
package com.lanvenix.ilightr.opengl.model;

import java.util.Random;

public class Perlin
{
	/**
	 * Example: alpha 2, beta 2, n 3 sums noise(x) + noise(2x)/2 + noise(4x)/4; n of 0 returns 0.
	 */
	public static double PerlinNoise1D(double x, double alpha, double beta, int n)
	{
		double val, sum = 0;
		double p, scale = 1;
		int i;
		
		p = x;
		for (i = 0; i < n; i++) {
			val = _noise1(p);
			sum += val / scale;
			scale *= alpha;
			p *= beta;
		}
		return (sum);
	}
	
	public static final int B = 256;
	public static final int NP = 12;	/* 2^NP = N */
	public static final int N = 0x1000;
	public static final int NM = (N - 1);
	public static final int BM = 0xff;
	
	/**
	 * Time-seeded, so the tables differ between runs.
	 */
	private static final Random rand = new Random(System.currentTimeMillis());
	
	/**
	 * Smoothstep: 0 at t=0, 1 at t=1, zero slope at both ends.
	 */
	private static double s_curve(double t)
	{
		return (t * t * (3. - 2. * t));
	}
	
	private static double _lerp(double t, double a, double b)
	{
		return (a + t * (b - a));
	}
	
	private static double _noise1(double arg)
	{
		int bx0, bx1;
		double rx0, rx1, sx, t, u, v, vec[];
		
		vec = new double[] { arg };
		
		if (start != 0) {
			start = 0;
			_init();
		}
		
		// Adding N keeps arguments above -N positive, so the int cast takes the integer part; bx0
		// wraps it to 0..255 and rx0 is the fraction.
		t = vec[0] + N;
		bx0 = ((int) t) & BM;
		bx1 = (bx0 + 1) & BM;
		rx0 = t - (int) t;
		rx1 = rx0 - 1;
		
		sx = s_curve(rx0);
		// Each lattice gradient is scaled by the distance to its point, so noise is zero at
		// integer inputs.
		u = rx0 * g1[p[bx0]];
		v = rx1 * g1[p[bx1]];
		
		return (_lerp(sx, u, v));
	}
	
	private static void _normalize2(double[] v)
	{
		double s;
		
		s = Math.sqrt(v[0] * v[0] + v[1] * v[1]);
		v[0] = v[0] / s;
		v[1] = v[1] / s;
	}
	
	private static void _normalize3(double[] v)
	{
		double s;
		
		s = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		v[0] = v[0] / s;
		v[1] = v[1] / s;
		v[2] = v[2] / s;
	}
	
	
	static double[][] g3 = new double[B + B + 2][3];
	static double[][] g2 = new double[B + B + 2][2];
	static double[] g1 = new double[B + B + 2];
	static int[] p = new int[B + B + 2];
	static int start = 1;
	
	private static void _init()
	{
		int i, j, k;
		
		for (i = 0; i < B; i++) {
			p[i] = i;
			
			// Remainder 0..511 minus 256, over 256, gives values from -1 up to just below 1.
			g1[i] = (double)((Math.abs(rand.nextInt()) % (B + B)) - B) / B;
			
			for (j = 0; j < 2; j++) {
				g2[i][j] = (double)((Math.abs(rand.nextInt()) % (B + B)) - B) / B;
			}
			_normalize2(g2[i]);
			
			for (j = 0; j < 3; j++) {
				g3[i][j] = (double)((Math.abs(rand.nextInt()) % (B + B)) - B) / B;
			}
			_normalize3(g3[i]);
		}
		
		// i starts at B, so each slot from 255 down to 1 swaps with a random slot in 0..255.
		while (--i > 0) {
			k = p[i];
			p[i] = p[j = Math.abs(rand.nextInt() % B)];
			p[j] = k;
		}
		
		for (i = 0; i < B + 2; i++) {
			p[B + i] = p[i];
			g1[B + i] = g1[i];
			for (j = 0; j < 2; j++) {
				g2[B + i][j] = g2[i][j];
			}
			for (j = 0; j < 3; j++) {
				g3[B + i][j] = g3[i][j];
			}
		}
	}
}
