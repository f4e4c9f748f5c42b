/*
 * Registers the application's primary Jackson ObjectMapper. It rejects input that has content
 * after the first JSON value, but it ignores properties that the target class does not declare.
 */
package by.telvavan.udfl.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class ObjectMapperConfiguration {

  @Primary
  @Bean
  public ObjectMapper jacksonObjectMapper() {
    return new ObjectMapper ().enable ( DeserializationFeature.FAIL_ON_TRAILING_TOKENS )
                              .configure ( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false );
  }

}
