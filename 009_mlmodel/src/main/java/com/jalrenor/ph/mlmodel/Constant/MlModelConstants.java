/*
 * An empty Lombok utility class, so it cannot be instantiated.
 */
package com.jalrenor.ph.mlmodel.Constant;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class MlModelConstants {
}
