// Stand-in for the form platform: conversion rules, read from the stored records of botp_convertrule
// (number, name, source, target, enabled).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ConvertMetaServiceHelper {

    public static List<ConvertRuleElement> loadRules(String sourceEntity, String targetEntity) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (DynamicObject rule : Store.select("botp_convertrule", new QFilter[] {
            new QFilter("source", "=", sourceEntity), new QFilter("target", "=", targetEntity), new QFilter("enabled", "=", true)})) {
            rules.add(new ConvertRuleElement(rule.getString("number"), new LocaleString(rule.getString("name"))));
        }
        return rules;
    }
}
