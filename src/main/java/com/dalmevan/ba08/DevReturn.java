package com.dalmevan.ba08;

class DevReturn {
	public byte[] acDevReturn = new byte[128];// 最后错误返回值。
	public int iHandle;// 句柄。
	public int iLogicCode;// 最后发送的逻辑错误编号。
	public int iPhyCode;// 底层反馈错误编号。
	public int iType;// 返回值类型。
	public byte[] acReserve = new byte[128];// 保留中。
}
