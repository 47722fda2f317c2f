/*
 * Holds what is known about one storage volume: name, path, primary flag, state, and whether it is
 * a non-system drive.
 */
package com.solvelin.appsupport.helper;

public class VolumeInfo
{
	public String name;
	public String path;
	public Boolean primary;
	public boolean isNonSystemDrive;
	public String state;

	public VolumeInfo(String name, String path, Boolean primary, String state, boolean isNonSystemDrive)
	{
		this.name = name;
		this.path = path;
		this.primary = primary;
		this.state = state;
		this.isNonSystemDrive = isNonSystemDrive;
	}

	/**
	 * Leaves name, primary and state null.
	 */
	public VolumeInfo(String path, boolean isNonSystemDrive)
	{
		this(null, path, null, null, isNonSystemDrive);
	}

	@Override
	public boolean equals(Object obj)
	{
		// A String argument is compared against path; any other object falls back to identity.
		if (obj instanceof String)
			return this.path.equals(obj);
		else
			return super.equals(obj);
	}
}
