/*
 * Represents an XML-RPC struct as a list of members, and checks whether a member list has the
 * shape of a search result or of a fault. The constructor turns one search result into four
 * members. MethodResponse calls the static checks on unmarshalled data. Each check copies the
 * members into an EnumMap keyed by name, then tests the value type stored under each expected key.
 */
package com.jalrenor.ph.pypi.model.search.response;

import com.jalrenor.ph.pypi.model.PypiSearchResult;
import com.jalrenor.ph.pypi.model.search.response.Member.MemberName;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
class Struct {
    @XmlElement(name = "member", required = true)
    private List<Member> members;

    /**
     * Produces exactly four members, one for each non-fault name, which is the size
     * areValidNonFaultMembers requires.
     */
    public Struct(PypiSearchResult searchResult) {
        members = new ArrayList<>();
        members.add(new Member(MemberName._pypi_ordering, new MemberValue(searchResult.getOrdering())));
        members.add(new Member(MemberName.version, new MemberValue(searchResult.getVersion())));
        members.add(new Member(MemberName.name, new MemberValue(searchResult.getName())));
        members.add(new Member(MemberName.summary, new MemberValue(searchResult.getSummary())));
    }

    public static boolean areValidNonFaultMembers(List<Member> members) {
        if (members == null || members.size() != 4) {
            log.debug("not a valid non-fault format 3. members: {}", members);
            return false;
        }

        // putIfAbsent keeps only the first value for each name. With four members that repeat a
        // name, some expected key stays unmapped and its type check below fails.
        Map<MemberName, MemberValue> membersMap = new EnumMap<>(MemberName.class);
        members.forEach(member -> membersMap.putIfAbsent(member.getName(), member.getValue()));

        // Ordering may be an int or a double, and the other three must be strings. If a member
        // named faultCode replaces summary, summary is unmapped and the check fails.
        boolean areMemberValuesValid =
                (MemberValue.isIntVal(membersMap.get(MemberName._pypi_ordering))||MemberValue.isDoubleVal(membersMap.get(MemberName._pypi_ordering)))
                && MemberValue.isStringVal(membersMap.get(MemberName.version))
                && MemberValue.isStringVal(membersMap.get(MemberName.name))
                && MemberValue.isStringVal(membersMap.get(MemberName.summary));

        if (!areMemberValuesValid) {
            log.debug("invalid member values. name: {}, version: {}, summary: {}, ordering: {}",
                    membersMap.get(MemberName.name).toString(),
                    membersMap.get(MemberName.version).toString(),
                    membersMap.get(MemberName.summary).toString(),
                    membersMap.get(MemberName._pypi_ordering).toString());
        }

        return areMemberValuesValid;
    }

    /**
     * Needs exactly two members, faultCode as an int and faultString as a string. A repeated name
     * keeps its first value and leaves the other key unset, so the check fails.
     */
    public static boolean areValidFaultMembers(List<Member> members) {
        if (members == null || members.size() != 2) {
            return false;
        }

        Map<MemberName, MemberValue> membersMap = new EnumMap<>(MemberName.class);
        members.forEach(member -> membersMap.putIfAbsent(member.getName(), member.getValue()));

        boolean areMemberValuesValid =
                MemberValue.isIntVal(membersMap.get(MemberName.faultCode))
                        && MemberValue.isStringVal(membersMap.get(MemberName.faultString));

        if (!areMemberValuesValid) {
            log.debug("invalid member values. faultCode: {}, faultString: {}",
                    membersMap.get(MemberName.faultCode).toString(),
                    membersMap.get(MemberName.faultString).toString());
        }

        return areMemberValuesValid;
    }

}
