/*
 * Gives every subclass a toString built by HandyToStringBuilder from the instance itself.
 */
package com.linecorp.bravo.infra.model;

import com.linecorp.bravo.utils.HandyToStringBuilder;

public abstract class BaseModel {

    public BaseModel() {
    }

    @Override
    public String toString() {
        return HandyToStringBuilder.toString(this);
    }
}
