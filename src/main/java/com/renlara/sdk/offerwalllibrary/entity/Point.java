/*
 * Balance parsed from server responses; `point` holds the count.
 */
package com.renlara.sdk.offerwalllibrary.entity;

/**
 * 用户的积分余额，由服务器返回
 */
public class Point {
	public int point;
}
