package com.melnodor.sb.adapter.diameter.server;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.adapter.diameter.DiameterConfiguration;
import com.melnodor.sb.adapter.diameter.DiameterInputBase;
import com.melnodor.sb.adapter.diameter.DiameterSharedInstance;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import java.net.URL;

/**
 * Input adapter to receive Diameter messages and generate tuples representing these messages
 * <p/>一个输入适配器接受Diameter消息并产生元组表现这些消息
 * When the server is started, it will accept a connections from a Diameter client
 * Once connected all messages received are turned into tuples for processing
 */
public class DiameterServerInput extends DiameterInputBase {

	public DiameterServerInput() {
		setDisplayName("TIBCO StreamBase Server Input Adapter for Diameter");
		setShortDisplayName("Diameter Server Input");
	}

	@Override
	public URL getIconResource(Operator.IconKind iconType) {
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return getClass().getResource("diameter_server_input_48x48.png");
		case PALETTE_ICON_LARGE:
			return getClass().getResource("diameter_server_input_32x32.png");
		case PALETTE_ICON_SMALL:
			return getClass().getResource("diameter_server_input_16x16.png");
		default:
			return null;
		}
	}

	@Override
	protected void setupValuesFromConfigSection(AdapterConfigurationMgr.Section configuredSection) throws TypecheckException {
		super.setupValuesFromConfigSection(configuredSection);
		((DiameterServerConfiguration)diameterConfiguration).setStartServerAtStartup(configuredSection.getValAsBool("startServerAtStartup",
				((DiameterServerConfiguration)diameterConfiguration).getStartServerAtStartup()));
	}

	@Override
	public DiameterSharedInstance getDiameterSharedInstance() {
		// This key must match DiameterServerController, or the two adapters get separate server
		// instances.
		return (DiameterSharedInstance) getRuntimeEnvironment().getSharedObjectManager()
				.getSharedObject("D5FB2CD9-D2E0-4E8F-A2DE-53DB5666B7CD");
	}

	public DiameterServerSharedInstance getDiameterSharedInstanceServer() {
		return (DiameterServerSharedInstance) getDiameterSharedInstance();
	}

	@Override
	public void createDiameterSharedInstance() throws StreamBaseException {
		// Registers only when absent, so the input and controller adapters never replace each
		// other's instance.
		if (getRuntimeEnvironment().getSharedObjectManager()
				.getSharedObject("D5FB2CD9-D2E0-4E8F-A2DE-53DB5666B7CD") == null) {
			getRuntimeEnvironment().getSharedObjectManager().registerSharedObject(
					"D5FB2CD9-D2E0-4E8F-A2DE-53DB5666B7CD", new DiameterServerSharedInstance());
		}
	}

	@Override
	public DiameterConfiguration createDiameterConfiguration() {
		return new DiameterServerConfiguration();
	}

	/**
	 * Checks whether or not we should try to establish the connection due to a resume
	 * <p/>检查是否或者不是我们应该尝试去建立一个连接由于重连接
	 */
	@Override
	public void resumed() throws Exception {
		// The base resume runs first, then checkStartup decides whether the server should start
		// for this config element.
		super.resumed();
		getDiameterSharedInstanceServer().checkStartup(getConfigElement());
	}
}
