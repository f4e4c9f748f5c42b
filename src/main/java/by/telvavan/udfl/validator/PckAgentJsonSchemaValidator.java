/*
 * Validates package JSON against a schema loaded from the classpath, and hands the actual checking
 * to the validator bean injected by qualifier. Failures while loading, parsing or validating come
 * back as error entries instead of exceptions, so callers only need to inspect the list.
 */
package by.telvavan.udfl.validator;

import by.telvavan.udfl.shared.model.JsonValidationError;
import by.telvavan.udfl.shared.utils.JsonUtils;
import by.telvavan.udfl.shared.validator.JsonValidator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

@Component
public class PckAgentJsonSchemaValidator implements JsonSchemaValidator {

    private static final Logger log = LoggerFactory.getLogger(PckAgentJsonSchemaValidator.class);

    @Qualifier(PckAgentJsonValidator.NAME)
    @Autowired
    private JsonValidator pckAgentJsonValidator;

    @Override
    public List<JsonValidationError> validateJson(String json) {
        try {
            // The one-argument form picks the schema through getSchemaName, so a subclass can
            // change the schema by overriding that method.
            return validateJson(json, getSchema());
        } catch (IOException e) {
            return Collections.singletonList(new JsonValidationError("Failed to read schema! Reason: " + e.getMessage()));
        }
    }

    @Override
    public List<JsonValidationError> validateJson(String json, String schema) {
        List<JsonValidationError> result = new ArrayList<>();

        try {
            // JSON text that JsonUtils.read turns into null is reported as "Invalid json!", and no
            // schema check is run.
            if (JsonUtils.read(json) == null) {
                result.add(new JsonValidationError("Invalid json!"));
            } else {
                result.addAll(doJsonValidation(json, schema));
            }
        } catch (Exception e) {
            log.error("Failed validate json!", e);
            result.add(new JsonValidationError("Failed validate json! Reason: " + e.getMessage()));
        }

        return result;
    }

    private List<JsonValidationError> doJsonValidation(String json, String schema) {
        return getJsonValidator().validate(schema, json);
    }

    private String getSchema() throws IOException {
        return getSchema(getSchemaName());
    }

    private String getSchema(String schemaName) throws IOException {
        // A blank name yields a null schema rather than an I/O error.
        if (StringUtils.isBlank(schemaName)) {
            return null;
        }
        // The resource is read fully as UTF-8 and the stream is closed by try-with-resources; a
        // missing resource raises IOException.
        try (InputStream is = new ClassPathResource(schemaName).getInputStream()) {
            return StreamUtils.copyToString(is, StandardCharsets.UTF_8);
        }
    }

    protected String getSchemaName() {
        // After a fixed cutoff date the 6.0 schema is used. isAfter is strict, so on the cutoff
        // day itself the older schema still applies.
        if(LocalDate.now().isAfter(LocalDate.of(2027, 1, 1))) {
            return "pckagent.schema-6.0.json";
        }

        return "pckagent.schema.json";
    }

    protected JsonValidator getJsonValidator() {
        return pckAgentJsonValidator;
    }
}
