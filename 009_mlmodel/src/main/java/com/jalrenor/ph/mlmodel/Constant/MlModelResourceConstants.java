/*
 * Holds the root path name for ML model resources.
 */
package com.jalrenor.ph.mlmodel.Constant;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class MlModelResourceConstants {
    public static final String ML_ROOT_PATH = "huggingfaceml";
}
