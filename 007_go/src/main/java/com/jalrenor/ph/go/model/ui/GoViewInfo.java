/*
 * UI view data for a Go package that extends the base view info with the package's own GoInfo and
 * a list of dependency GoInfo entries.
 */
package com.jalrenor.ph.go.model.ui;

import com.jalrenor.ph.model.BasePackageViewInfo;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class GoViewInfo extends BasePackageViewInfo {

  @Getter private GoInfo goInfo;

  @Getter private List<GoInfo> goDependencyList;

  public GoViewInfo(String name, String version) {
    this.goInfo = new GoInfo(name, version);
    this.goDependencyList = null;
  }
}
