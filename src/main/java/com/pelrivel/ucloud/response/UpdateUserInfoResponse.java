/*
 * Adds no fields; reqStr picks session-key decryption by checking for this class.
 */
package com.pelrivel.ucloud.response;

import com.pelrivel.ucloud.UCloudBaseResponse;

public class UpdateUserInfoResponse extends UCloudBaseResponse {
}
