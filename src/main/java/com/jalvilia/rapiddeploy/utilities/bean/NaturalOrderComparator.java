package com.jalvilia.rapiddeploy.utilities.bean;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Orders strings as people do: runs of digits compare by their value, so "task2" comes before
 * "task10". Other objects compare by their toString.
 */
public class NaturalOrderComparator implements Comparator<Object> {

	public int compare(Object o1, Object o2) {
		String a = String.valueOf(o1);
		String b = String.valueOf(o2);
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length()) {
			char ca = a.charAt(i);
			char cb = b.charAt(j);
			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				int endA = digitsEnd(a, i);
				int endB = digitsEnd(b, j);
				int result = new BigInteger(a.substring(i, endA)).compareTo(new BigInteger(b.substring(j, endB)));
				if (result != 0) {
					return result;
				}
				i = endA;
				j = endB;
			} else {
				if (ca != cb) {
					return Character.compare(ca, cb);
				}
				i++;
				j++;
			}
		}
		return (a.length() - i) - (b.length() - j);
	}

	private static int digitsEnd(String text, int start) {
		int end = start;
		while (end < text.length() && Character.isDigit(text.charAt(end))) {
			end++;
		}
		return end;
	}
}
