// Stand-in for TACZ's AttachmentType (not the real class).
package com.tacz.guns.api.item.attachment;

public enum AttachmentType { SCOPE, MUZZLE, STOCK, GRIP, LASER, EXTENDED_MAG, NONE }
