package com.jalrenor.ph.conan.util;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@UtilityClass
@Slf4j
public class ConanResourceUtils {
}
