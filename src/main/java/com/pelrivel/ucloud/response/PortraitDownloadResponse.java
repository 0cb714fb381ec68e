package com.pelrivel.ucloud.response;

import com.pelrivel.ucloud.UCloudBaseResponse;

/**
 * The body is an image, not JSON: UCloudHttp decodes it into the inherited bitmap
 * (null when it is not an image).
 */
public class PortraitDownloadResponse extends UCloudBaseResponse {
}
