/*
 * Exposes a draft-7 JSON schema bean, read from a classpath resource, for validating the agent
 * package JSON.
 */
package by.telvavan.udfl.config;

import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.PathType;
import com.networknt.schema.SchemaValidatorsConfig;
import com.networknt.schema.SpecVersion;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p>
 * The class uses for the initialization of 'pckagent' schema.
 */
@Configuration
public class SchemaConfiguration {

	@Bean
	public JsonSchema pckAgentSchema() throws IOException {
		// getResourceAsStream gives null if the resource is missing; the stream is closed once the
		// schema is parsed.
		try (final InputStream inputStream = getClass().getResourceAsStream("/pckagent.schema.json")) {
			// Errors use legacy paths, take custom text from a 'message' keyword and honour
			// 'nullable'.
			final SchemaValidatorsConfig config = SchemaValidatorsConfig.builder().pathType(PathType.LEGACY)
					.errorMessageKeyword("message").nullableKeywordEnabled(true).build();
			final JsonSchemaFactory factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7);
			return factory.getSchema(inputStream, config);
		}
	}
}
