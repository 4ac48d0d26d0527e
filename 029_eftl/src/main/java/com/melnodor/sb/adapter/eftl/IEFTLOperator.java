package com.melnodor.sb.adapter.eftl;

import com.melnodor.sb.adapter.common.LogStatusManager;

/**
 * What an eFTL runtime needs of its operator: where it logs and reports status.
 */
public interface IEFTLOperator {
	public LogStatusManager getLogStatusManager();
}
