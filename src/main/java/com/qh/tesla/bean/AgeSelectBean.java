package com.qh.tesla.bean;

/**
 * The child's selected stage.
 */
public class AgeSelectBean {
    private String age;

    public String getAge() { return age; }
    public void setAge(String age) { this.age = age; }
}
