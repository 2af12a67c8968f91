package com.dalmevan.ba08;

class CIMCashInfo {
	public String acCurrency;// 货币类型
	public long lDenomination;// 单面值
	public int iCount;// 面额值的钞票数量
	public int iWay;// 出钞方向
	public int iDirection;// 钞票方向
	public char cSerial;// 单张或序列
}
