package com.calvilia.triplestore.sparulparser;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Tests of the SPARUL parser, its serializer and the mapping to commands.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
	SparulParserTester.class,
	SparulSerializerTester.class,
	SparulMapperTester.class,
	SparulCommandTester.class,
	TripleTester.class
})
public class AllSparulTests {
}
