/*
 * Virtual-repository handler for YUM, typed on PackageMetadataRow. It relies entirely on the
 * default methods of the interfaces it implements.
 */
package com.jalrenor.ph.rpm.repository;

import com.jalrenor.ph.virtual.PackageMetadataRow;
import com.jalrenor.ph.repository.PackageVirtualRepository;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RpmVirtualRepository implements RpmRepository, PackageVirtualRepository<PackageMetadataRow> {

}
