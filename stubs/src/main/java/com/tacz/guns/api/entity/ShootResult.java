// Stand-in for TACZ's ShootResult (not the real class): the outcome of IGunOperator.shoot.
package com.tacz.guns.api.entity;

public enum ShootResult { SUCCESS, UNKNOWN_FAIL, COOL_DOWN, NO_AMMO, NOT_DRAW, NOT_GUN, ID_NOT_EXIST, NEED_BOLT, IS_DRAWING, IS_BOLTING }
