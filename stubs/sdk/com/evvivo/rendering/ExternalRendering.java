/*
 * Stand-in for the AR SDK's external rendering callback.
 */
package com.evvivo.rendering;

import com.evvivo.common.rendering.RenderExtension;

public interface ExternalRendering {
	void onRenderExtensionCreated(RenderExtension renderExtension);
}
