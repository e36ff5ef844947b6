// Stand-in for TACZ's CommonAttachmentIndex (not the real class).
package com.tacz.guns.resource.index;

import com.tacz.guns.api.item.attachment.AttachmentType;

public record CommonAttachmentIndex(AttachmentType getType) {
}
