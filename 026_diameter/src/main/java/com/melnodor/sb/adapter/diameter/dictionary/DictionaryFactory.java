/*
 * Maps a dictionary factory type to a new dictionary; JSON yields a fresh DictionaryJSON on every
 * call.
 */
package com.melnodor.sb.adapter.diameter.dictionary;

public class DictionaryFactory {
	// 内部类
	public enum DiameterDictionaryFactoryType {
		JSON
	};

	/**
	 * 创建Dictionary
	 * @param diameterDictionaryFactoryType 决定JSON类型
	 * @return
	 */
	public IDictionary createDictionary(DiameterDictionaryFactoryType diameterDictionaryFactoryType) {
		// A null type throws NullPointerException here, and an unhandled type reaches the null
		// return.
		switch (diameterDictionaryFactoryType) {
		case JSON:
			return new DictionaryJSON();
		default:
			break;
		}
		return null;
	}
}
