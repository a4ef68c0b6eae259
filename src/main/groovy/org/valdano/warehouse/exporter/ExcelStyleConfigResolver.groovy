/*
 * Resolves the ExcelStyleConfig for each ExcelStyle once and caches it, with a null style treated
 * as PLAIN. For every option listed in ExcelStyleConfig.OPTION_TYPES, it reads a typed property
 * named from the prefix, the style name and the option from ConfigService. It passes any values
 * that are not null to copyWith on the enum's default config, and returns the default instance
 * itself when there are none. Nothing in this class clears the cache, so overrides are read once
 * per style for the life of the resolver.
 */
package org.valdano.warehouse.exporter

import java.util.concurrent.ConcurrentHashMap

import org.valdano.warehouse.core.ConfigService
import org.springframework.stereotype.Component

/**
 * This class manages the resolution of {@code ExcelStyleConfig} objects based on the provided {@code ExcelStyle}.
 * It combines the default configuration defined in the {@code ExcelStyle} enum with any configuration
 * overrides specified through the {@code ConfigService}
 */
@Component
class ExcelStyleConfigResolver {
    /**
     * The prefix used for retrieving Excel styling configurations of each option from {@code ConfigService}.
     */
    static final String OVERRIDE_PROPERTY_PREFIX = "openboxes.export.excel.style.override"

    /**
     * Supplied through the constructor when the component is created.
     */
    private final ConfigService configService

    /**
     * Caches resolved configurations for each {@code ExcelStyle}.
     * Map structure:
     * - Key: The value of an {@code ExcelStyle} from the enum.
     * - Value: The resolved {@code ExcelStyleConfig}, as a result of combining the configuration
     *   from the {@code ExcelStyle} enum with any overrides specified through {@code ConfigService}.
     */
    private final Map<ExcelStyle, ExcelStyleConfig> resolvedConfigs = new ConcurrentHashMap<>()

    ExcelStyleConfigResolver(ConfigService configService) {
        this.configService = configService
    }

    /**
     * Retrieves the {@code ExcelStyleConfig} for the specified {@code ExcelStyle}.
     * Defaults to {@code ExcelStyle.PLAIN} if no style is provided. Configuration overrides
     * are retrieved through {@code ConfigService} and used to create a new instance of the default config with overrides.
     *
     * @param excelStyle the Excel style for which the configuration is resolved; can be {@code null}
     * @return the resolved or default {@code ExcelStyleConfig}
     */
    ExcelStyleConfig getConfig(ExcelStyle excelStyle) {
        ExcelStyle styleToUse = excelStyle ?: ExcelStyle.PLAIN
        // ConcurrentHashMap.computeIfAbsent runs resolveConfig at most once per style, even when
        // several threads ask at the same time.
        return resolvedConfigs.computeIfAbsent(styleToUse) {
            ExcelStyle style -> resolveConfig(style)
        }
    }

    private ExcelStyleConfig resolveConfig(ExcelStyle excelStyle) {
        Map overrides = getOverrides(excelStyle)
        // An empty Groovy map is false, so with no overrides the shared default instance is
        // returned without a copy.
        return overrides ? excelStyle.defaultConfig.copyWith(overrides) : excelStyle.defaultConfig
    }

    /**
     * Retrieves the configuration overrides specified via the {@code ConfigService} for the given ExcelStyle.
     * Only non-null values are included in the returned map.
     */
    private Map<String, Object> getOverrides(ExcelStyle excelStyle) {
        Map overrides = [:]
        for (def entry in ExcelStyleConfig.OPTION_TYPES) {
            String option = entry.key
            Class type = entry.value
            // For example, the PLAIN style reads openboxes.export.excel.style.override.PLAIN
            // followed by the option name.
            String property = "${OVERRIDE_PROPERTY_PREFIX}.${excelStyle.name()}.${option}"
            // The lookup is typed with the option's class from OPTION_TYPES, and a null result
            // means no override, so that option is skipped.
            Object value = configService.getProperty(property, type)
            if (value != null) {
                overrides[option] = value
            }
        }
        return overrides
    }
}
