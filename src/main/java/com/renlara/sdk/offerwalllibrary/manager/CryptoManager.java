/*
 * A singleton that returns the data array itself when the mode is `MODE_PLAIN`. For any other mode
 * byte it throws `IllegalArgumentException`.
 */
package com.renlara.sdk.offerwalllibrary.manager;

/**
 * 按积分墙页面给出的编码方式还原命令数据
 */
public class CryptoManager {
	/** 明文 */
	public static final byte MODE_PLAIN = 0;

	private static CryptoManager instance;

	public static synchronized CryptoManager getInstance() {
		if (instance == null) {
			instance = new CryptoManager();
		}
		return instance;
	}

	/**
	 * @param em 页面数据的编码方式，只支持 {@link #MODE_PLAIN}
	 * @throws IllegalArgumentException 不支持的编码方式
	 */
	public byte[] process(byte em, byte[] data) {
		if (em != MODE_PLAIN) {
			throw new IllegalArgumentException("unsupported em: " + em);
		}
		return data;
	}
}
