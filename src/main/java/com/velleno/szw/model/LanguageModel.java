package com.velleno.szw.model;

/**
 * One row of the language list: its name and whether it is the chosen one.
 */
public class LanguageModel {

	private String name;
	private boolean isCheck;

	public LanguageModel(String name, boolean isCheck) {
		this.name = name;
		this.isCheck = isCheck;
	}

	public String getName() {
		return name;
	}

	public boolean isCheck() {
		return isCheck;
	}

	public void setIsCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}
}
