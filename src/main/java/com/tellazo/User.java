/*
 * Holds one account's id, name, password, type and region name as plain strings; SignInActivity
 * fills only name and password before XmlData builds the login request, and stores the reply's
 * user in Data.user.
 */
package com.tellazo;

/**
 * 用户信息
 * 
 */
public class User
{
	/*
	 * 用户信息
	 */
	private String id;
	private String name;
	private String passwd;
	private String type;
	private String regionname;

	public void setID(String id)
	{
		this.id = id;
	}

	public void setNAME(String name)
	{
		this.name = name;
	}

	public void setPASSWD(String passwd)
	{
		this.passwd = passwd;
	}
	
	public void setTYPE(String type)
	{
		this.type = type;
	}
	
	public void setREGIONNAME(String regionname)
	{
		this.regionname = regionname;
	}

	public String getNAME()
	{
		return name;
	}
	
	public String getREGIONNAME()
	{
		return regionname;
	}

	public String getPASSWD()
	{
		return passwd;
	}

	public String getID()
	{
		return id;
	}
	
	public String getTYPE()
	{
		return type;
	}
}
