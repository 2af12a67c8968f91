package com.dalmevan.ba08;

class CIMStatusInfo {
	public int wDevice;// 设备状态。
	public int wEnableMode;// 设备是否可用。
	public int wCashIn;// 存钞模块状态。
	public int wCashOut;// 出钞模块状态。
	public int wTransport;// 运送模块状态。
	public int wBuffer;// 缓存区状态。
	public int wStacker;// 最后缓存器状态。
	public int iStackerCount;// 最后钞箱的纸币数量。
}
