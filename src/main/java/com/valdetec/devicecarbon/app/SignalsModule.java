package com.valdetec.devicecarbon.app;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.valdetec.api.signals.dto.DeliveredMessage;
import com.valdetec.app.Locale;
import com.valdetec.carbon.CarbonDescriptor;
import com.valdetec.util.CarbonDescriptorCarbonEventConverter;
import com.valdetec.util.CarbonDescriptorFormatConverter;
import com.valdetec.util.Converter;
import com.valdetec.util.DeliveredMessageContentConverter;
import com.valdetec.util.TwoPhaseConverter;

import java.util.List;

import javax.inject.Singleton;

public class SignalsModule extends AbstractModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    Converter<DeliveredMessage, List<CarbonDescriptor>> provideConverter(final Locale locale) {
        return new TwoPhaseConverter<>(
                new TwoPhaseConverter<>(
                        DeliveredMessageContentConverter.getInstance(),
                        CarbonDescriptorCarbonEventConverter.getInstance()
                ),
                new CarbonDescriptorFormatConverter(locale.getRegionCodeFormatter())
        );
    }
}
