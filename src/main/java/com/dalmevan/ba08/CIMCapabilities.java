package com.dalmevan.ba08;

class CIMCapabilities {
	public String cDLLVersion;// 动态库版本号
	public String cSerialNumber;// 序列号
	public String cProductDate;// 疑似发布日期
	public String cDevVersion;// 机具型号
	
	public String cDevType;// 设备类型
	public boolean bInterStacker;// 是否有暂存器
	public boolean bRefill;// 是否有钞箱
	public boolean bInterBuffer;// 是否有Buffer
	public int wMaxCashInItem;// 最大存钞数量
	public boolean bItemTakenSensor;// 取钞感应器
	public int wCIMMode;// 设备模式
}
