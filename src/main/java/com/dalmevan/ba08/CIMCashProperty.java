package com.dalmevan.ba08;

class CIMCashProperty {
	public String acCurrency;// 货币类型
	public long lDenomination;// 原面额
	public char cSerial;// 单张或序列
	public long lDenomCode;// 扩展面额
}
