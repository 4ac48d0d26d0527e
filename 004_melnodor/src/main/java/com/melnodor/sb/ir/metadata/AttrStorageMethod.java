/*
 * Enum attribute for storage methods whose get maps a deprecated constant to its current
 * equivalent. By default it uses a shared descriptor named storage-method, with default NONE, that
 * is left out of serialization when the value equals the default.
 */
package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;

/**
 * Special AttrEnum for storage method which handles old versions of the enum.
 */
public class AttrStorageMethod extends AttrEnum<StorageMethod>
{
	/**
	 * Not marked required, so instances built with it start unset and read NONE through the
	 * default.
	 */
	private static final EnumDesc<StorageMethod> STORAGE_METHOD =
		EnumDesc.create("storage-method", StorageMethod.NONE).noSerializeDefault();

	public AttrStorageMethod(LocatedItem location)
	{
		super(STORAGE_METHOD,
			 STORAGE_METHOD.isRequired() ?
			 Loc.wrap(STORAGE_METHOD.getDefaultValue(), location)
			 : null,
			 location);
	}

	public AttrStorageMethod(EnumDesc<StorageMethod> desc, LocatedItem location)
	{
		super(desc,
				desc.isRequired() ? Loc.wrap(desc.getDefaultValue(), location) : null,
				location);
	}

	public AttrStorageMethod(Loc<StorageMethod> initialValue, LocatedItem location)
	{
		super(STORAGE_METHOD, initialValue, location);
	}

	public Loc<StorageMethod> getStorageMethod()
	{
		return getLocated();
	}

	public void setStorageMethod(Loc<StorageMethod> storageMethod)
	{
		set(storageMethod);
	}

	@Override
	public AttrStorageMethod clone(LocatedItem location) throws CloneNotSupportedException
	{
		// Builds the copy from getStorageMethod, so the default becomes an explicit value in the
		// copy and no module parameter is carried over.
		return new AttrStorageMethod(getStorageMethod(), location);
	}

	@Override
	public StorageMethod get()
	{
		// Needs a non-null enum value from super.get(); when the attribute is unset, the NONE
		// default supplies one.
		return super.get().getNonDeprecated();
	}

}
