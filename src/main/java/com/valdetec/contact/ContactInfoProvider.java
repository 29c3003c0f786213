/*
 * Loader of ContactInfo values by String key, with a converter between a ContactInfo and its byte
 * form.
 */
package com.valdetec.contact;

import com.valdetec.resource.ResourceLoader;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.Converter;

public interface ContactInfoProvider extends ResourceLoader<String, ContactInfo> {


    /**
     * The byte form is "first|last". The mobile number is not encoded, so it is null after
     * convert.
     */
    Converter<byte[], ContactInfo> CONVERTER = new Converter<byte[], ContactInfo>() {
        @Override
        public ContactInfo convert(byte[] bytes) {
            if (CollectionUtil.isNullOrEmpty(bytes)) return null;

            // Limit -1 keeps trailing empty parts, so "Ann|" yields "" as the last name. Input
            // with no '|' throws ArrayIndexOutOfBoundsException at split[1].
            String[] split = new String(bytes).split("\\|", -1);
            String firstName = split[0];
            String lastName = split[1];

            return new ContactInfo(firstName, lastName);
        }

        public byte[] restore(ContactInfo contactInfo) {
            // A null name is written as the text "null". Bytes use the platform default charset,
            // as convert does.
            return String.format("%s|%s", contactInfo.firstName, contactInfo.lastName).getBytes();
        }
    };

}
