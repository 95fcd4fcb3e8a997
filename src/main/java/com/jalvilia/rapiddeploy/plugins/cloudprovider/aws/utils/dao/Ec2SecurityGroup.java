/*
 * Sorts a security group's inbound permissions by protocol and renders each address range as one
 * line of text. The constructor walks ipPermissions once, turns each permission into rows through
 * convertRuleToList, and appends them to the TCP, UDP, ICMP or all-traffic list. getRulesList then
 * concatenates those lists in that order.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.dao;

import java.util.ArrayList;
import java.util.List;

import software.amazon.awssdk.services.ec2.model.IpPermission;
import software.amazon.awssdk.services.ec2.model.IpRange;
import software.amazon.awssdk.services.ec2.model.Ipv6Range;
import software.amazon.awssdk.services.ec2.model.SecurityGroup;

public class Ec2SecurityGroup {
    private final List<String> tcpRules = new ArrayList<>();
    private final List<String> udpRules = new ArrayList<>();
    private final List<String> icmpRules = new ArrayList<>();
    private final List<String> allTrafficRules = new ArrayList<>();

    public Ec2SecurityGroup(SecurityGroup securityGroup) {
        for (IpPermission rule : securityGroup.ipPermissions()) {
            if ("tcp".equals(rule.ipProtocol())) {
                tcpRules.addAll(convertRuleToList(rule));
            } else if ("udp".equals(rule.ipProtocol())) {
                udpRules.addAll(convertRuleToList(rule));
            } else if (rule.ipProtocol().contains("icmp")) {
                icmpRules.addAll(convertRuleToList(rule));
            } else if ("-1".equals(rule.ipProtocol())) {
                allTrafficRules.addAll(convertRuleToList(rule));
            }
        }
    }

    public List<String> convertRuleToList(IpPermission rule) {
        List<String> rulesList = new ArrayList<>();
        String ruleRow;
        for (IpRange ip : rule.ipRanges()) {
            if (rule.fromPort() == null) {
                ruleRow = "All traffic " + ip.cidrIp();
            } else {
                String port = rule.fromPort().intValue() == rule.toPort().intValue() ? rule.fromPort().toString() : (rule.fromPort() + "-" + rule.toPort());
                ruleRow = rule.ipProtocol().toUpperCase() + " " + port + " " + ip.cidrIp();
            }
            rulesList.add(ruleRow);

        }
        for (Ipv6Range ip : rule.ipv6Ranges()) {
            if (rule.fromPort() == null) {
                ruleRow = "All traffic " + ip.cidrIpv6();
            } else {
                String port = rule.fromPort().intValue() == rule.toPort().intValue() ? rule.fromPort().toString() : (rule.fromPort() + "-" + rule.toPort());
                ruleRow = rule.ipProtocol().toUpperCase() + " " + port + " " + ip.cidrIpv6();
            }
            rulesList.add(ruleRow);
        }
        return rulesList;
    }

    /**
     * Returns a new list on every call, so callers can change it without touching the stored
     * lists. Within each protocol, rows keep the order the permissions had in the group.
     */
    public List<String> getRulesList() {
        List<String> rulesList = new ArrayList<>();
        rulesList.addAll(tcpRules);
        rulesList.addAll(udpRules);
        rulesList.addAll(icmpRules);
        rulesList.addAll(allTrafficRules);
        return rulesList;
    }
}
