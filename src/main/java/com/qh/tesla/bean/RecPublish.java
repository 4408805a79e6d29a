/*
 * Pairs a stage's cbsNumber with its Recommend list, as AlbumPublish pairs one with albums.
 * Accessors only; the list is null until set.
 */
package com.qh.tesla.bean;

import java.util.List;

/**
 * The recommends of a stage.
 */
public class RecPublish {
    private String cbsNumber;
    private List<Recommend> recommends;

    public String getCbsNumber() { return cbsNumber; }
    public void setCbsNumber(String cbsNumber) { this.cbsNumber = cbsNumber; }
    public List<Recommend> getRecommends() { return recommends; }
    public void setRecommends(List<Recommend> recommends) { this.recommends = recommends; }
}
