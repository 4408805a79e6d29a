package com.qh.tesla.util;

import java.util.ArrayList;

/**
 * A plain list of strings.
 */
public class StringList extends ArrayList<String> {
}
