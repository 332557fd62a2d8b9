/*
 * Parses a CRAN PACKAGES index. The file consists of stanzas separated by blank lines; each field
 * starts as "Name: value", and indented lines continue the previous field. Lines collect in one
 * builder until the next field starts, and then setField applies the finished field to the current
 * CranMetadata. A blank line, or the end of input, flushes the last field and stores the package
 * under a key built from its name and path.
 */
package com.jalrenor.ph.cran.utils;

import com.jalrenor.ph.cran.CranParsingException;
import com.jalrenor.ph.cran.indexer.model.CranMetadata;
import com.jalrenor.ph.cran.indexer.model.CranMetadataKey;
import com.jalrenor.ph.cran.indexer.model.CranPackagesMetadata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the packages file and converts it to a map.
 *
 */
public abstract class CranPackagesParser {
	private CranPackagesParser() {
	}

	private static final Logger log = LoggerFactory.getLogger(CranPackagesParser.class);

	/**
	 * A null stream yields null rather than an empty result. An IOException becomes a
	 * CranParsingException. The stream is not closed here.
	 */
	public static CranPackagesMetadata parse(InputStream inputStream) {
		log.debug("start parsing cran PACKAGES file");
		if (inputStream == null) {
			return null;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		CranPackagesMetadata cranPackagesMetadata = new CranPackagesMetadata();
		try {
			StringBuilder builder = new StringBuilder();
			CranMetadata cranMetadata = null;
			String line;

			while ((line = reader.readLine()) != null) {
				// A fresh CranMetadata starts on the first line after a blank line or at the start
				// of the file.
				if (cranMetadata == null) {
					cranMetadata = new CranMetadata();
				}
				if (notEmpty(line)) {
					// A continuation line is trimmed and joined with one space. For example,
					// "Depends: R (>= 3.0)," followed by "    utils" gives "Depends: R (>= 3.0),
					// utils".
					if (notFieldDelimiter(line)) {
						builder.append(" ").append(line.trim());
					} else {
						// A new field line first applies the finished previous field, then starts
						// the builder over.
						setField(cranMetadata, builder);
						builder.setLength(0);
						builder.append(line);
					}
				}
				else {
					// Ends the stanza. Repeated blank lines add nothing, because the builder is
					// already empty.
					updateCranPackagesMetadata(cranPackagesMetadata, cranMetadata, builder);
					cranMetadata = null;
					builder.setLength(0);
				}
			}

			// Stores the final stanza when the file does not end with a blank line.
			updateCranPackagesMetadata(cranPackagesMetadata, cranMetadata, builder);

			log.debug("PACKAGES file parsed successfully");
		} catch (IOException e) {
			log.error("Error occurred while parsing cran PACKAGES file: {}", e.getMessage());
			log.debug("", e);
			throw new CranParsingException("Error occurred while parsing cran PACKAGES file", e);
		}
		return cranPackagesMetadata;
	}

	/**
	 * Only a truly empty line separates stanzas. A line of spaces starts with whitespace and is
	 * treated as a continuation, and this check also guarantees that charAt(0) has a character.
	 */
	private static boolean notEmpty(String line) {
		return !StringUtils.equals(line, "");
	}

	private static boolean notFieldDelimiter(String line) {
		return Character.isWhitespace(line.charAt(0)) || !StringUtils.contains(line, ":");
	}

	private static void updateCranPackagesMetadata(CranPackagesMetadata cranPackagesMetadata, CranMetadata cranMetadata, StringBuilder builder) {
		// A stanza is recorded only if it has pending text. Entries are keyed by name and path
		// together, so the same package name at different paths stays separate.
		if (builder.length() > 0 && cranMetadata != null) {
			setField(cranMetadata, builder);
			CranMetadataKey key = new CranMetadataKey(cranMetadata.getName(), cranMetadata.getPath());
			cranPackagesMetadata.getEntries().put(key, cranMetadata);
		}
	}

	private static void setField(CranMetadata packageMetadata, StringBuilder builder) {
		if (builder.length() == 0) {
			return;
		}
		// Splits at the first colon only, so values that contain colons stay whole. A stanza that
		// opens with a line lacking a colon leaves a builder without a colon and throws here.
		String[] parsedField = builder.toString().split(":", 2);
		if (parsedField.length < 2) {
			throw new CranParsingException("Error occurred while parsing cran PACKAGES file - invalid file format");
		}
		String name = parsedField[0].trim();
		String value = parsedField[1].trim();

		// Field names match case-sensitively, and unlisted fields are ignored.
		switch (name) {
			case "Package":
				packageMetadata.setName(value);
				break;
			case "Version":
				packageMetadata.setVersion(value);
				break;
			case "License":
				packageMetadata.setLicense(value);
				break;
			case "Title":
				packageMetadata.setTitle(value);
				break;
			case "Author":
				packageMetadata.setAuthor(value);
				break;
			case "Maintainer":
				packageMetadata.setMaintainer(value);
				break;
			case "Description":
				packageMetadata.setDescription(value);
				break;
			case "Priority":
				packageMetadata.setPriority(value);
				break;
			case "NeedsCompilation":
				packageMetadata.setNeedsCompilation(value);
				break;
			case "Path":
				packageMetadata.setPath(value);
				break;
			case "OS_type":
				packageMetadata.setOsType(value);
				break;
			case "License_restricts_use":
				packageMetadata.setLicenseRestrictsUse(value);
				break;
			case "License_is_FOSS":
				packageMetadata.setLicenseIsFoss(value);
				break;
			case "MD5sum":
				packageMetadata.setMd5Sum(value);
				break;
			case "Depends":
				packageMetadata.setDependencies(value);
				break;
			case "Imports":
				packageMetadata.setImports(value);
				break;
			case "Suggests":
				packageMetadata.setSuggests(value);
				break;
			case "LinkingTo":
				packageMetadata.setLinkingTo(value);
				break;
			case "Enhances":
				packageMetadata.setEnhances(value);
				break;
			case "Archs":
				packageMetadata.setArchs(value);
				break;
			default:
				break;
		}
	}
}
