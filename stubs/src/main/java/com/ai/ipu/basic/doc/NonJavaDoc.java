// Stand-in for the maker's documentation marker: an annotation with no effect.
package com.ai.ipu.basic.doc;

public @interface NonJavaDoc {
}
