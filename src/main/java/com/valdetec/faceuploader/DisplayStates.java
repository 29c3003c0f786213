/*
 * Holds three flags (sending, cancelable and loading) that a display reads to decide which
 * controls to enable. Cancel is allowed unless a send is running without the cancelable flag.
 * Sending and input both require that neither sending nor loading is set.
 */
package com.valdetec.faceuploader;

public final class DisplayStates
{
	private boolean sending;
	private boolean canceleable;
	private boolean loading;

	/**
	 * Package-private, so only code in this package can create instances.
	 */
	DisplayStates()
	{
	}

	public void reset()
	{
		this.sending = false;
		this.canceleable = false;
		this.loading = false;
	}

	public boolean isCancelEnabled()
	{
		if (sending)
		{
			return canceleable;
		}
		else
		{
			return true;
		}
	}

	public boolean isSendable()
	{
		// no loading / sending
		if (!sending && !loading)
		{
			return true;
		}
		else if (sending)
		{
			return false;
		}
		else
		{
			return false;
		}
	}

	public void setSending(boolean sending)
	{
		this.sending = sending;
	}

	public void setCanceleable(boolean canceleable)
	{
		this.canceleable = canceleable;
	}

	public void setLoading(boolean loading)
	{
		this.loading = loading;
	}

	public boolean canInput()
	{
		if (!sending && !loading)
		{
			return true;
		}
		else if (sending)
		{
			return false;
		}
		else
		{
			return false;
		}
	}
}
