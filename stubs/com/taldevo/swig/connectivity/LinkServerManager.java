// Stand-in for the native core's LinkServerManager binding: holds the links offered to the PC.
// Whoever plays the PC raises getOnLinkUp()/getOnLinkDown() (after setLinkType) as the core would.
package com.taldevo.swig.connectivity;

import com.taldevo.swig.common.Common;
import com.taldevo.swig.common.DoubleAddressCallbackErrorCodeCallback;
import com.taldevo.swig.common.ErrorCodeCallback;
import com.taldevo.swig.common.Signal;
import com.taldevo.swig.common.VoidCallback;
import com.taldevo.swig.common.error_code;

import java.util.ArrayList;
import java.util.List;

public class LinkServerManager extends ILink {
	private final boolean enabled;
	private final List<ILink> links = new ArrayList<>();
	private final Signal<DoubleAddressCallbackErrorCodeCallback> onLinkUp = new Signal<>();
	private final Signal<VoidCallback> onLinkDown = new Signal<>();
	private volatile ILink.LinkType linkType = ILink.LinkType.LinkUnknown;
	private volatile boolean established;

	public LinkServerManager(boolean enabled) {
		this.enabled = enabled;
	}

	public void addLink(ILink link) {
		links.add(link);
	}

	public List<ILink> getLinks() {
		return new ArrayList<>(links);
	}

	public void establishConnection(ErrorCodeCallback callback) {
		established = enabled;
		callback.call(enabled ? new error_code() : Common.getGlobalCategory().error_code(1));
	}

	public void terminateConnection(ErrorCodeCallback callback) {
		established = false;
		callback.call(new error_code());
	}

	public boolean isEstablished() {
		return established;
	}

	public ILink.LinkType getLinkType() {
		return linkType;
	}

	public void setLinkType(ILink.LinkType linkType) {
		this.linkType = linkType;
	}

	public Signal<DoubleAddressCallbackErrorCodeCallback> getOnLinkUp() {
		return onLinkUp;
	}

	public Signal<VoidCallback> getOnLinkDown() {
		return onLinkDown;
	}

	@Override
	public void delete() {
		onLinkUp.disconnect_all_slots();
		onLinkDown.disconnect_all_slots();
		super.delete();
	}
}
