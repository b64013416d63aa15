package eu.belvilor.vcs.client;

/**
 * State machine of the parser. Each state is able to receive one input character and yield a new state.
 * 
 */
enum LogParserState {

    /**
     * Any first character starts the field name; the caller appends that character to the name.
     */
    NEW_ENTRY {
        @Override
        public LogParserState parseCharacter(char inputCharacter) {
            return FIELD_NAME;
        }
    },
    FIELD_NAME {
        @Override
        public LogParserState parseCharacter(char inputCharacter) {
            switch (inputCharacter) {
            // The first colon ends the name, so colons later on the line stay in the value.
            case ':':
                return COLON;
            default:
                return FIELD_NAME;
            }
        }
    },
    COLON {
        @Override
        public LogParserState parseCharacter(char inputCharacter) {
            // At least one space must follow the colon; any other character throws.
            switch (inputCharacter) {
            case ' ':
                return SPACES;
            default:
                return handleUnexpected(COLON, inputCharacter);
            }
        }
    },
    SPACES {
        @Override
        public LogParserState parseCharacter(char inputCharacter) {
            switch (inputCharacter) {
            case ' ':
                return SPACES;
            // A newline right after the padding gives an empty value.
            case '\n':
                return NEW_FIELD;
            default:
                return FIELD_VALUE;
            }
        }
    },
    FIELD_VALUE {
        @Override
        public LogParserState parseCharacter(char inputCharacter) {
            switch (inputCharacter) {
            case '\n':
                return NEW_FIELD;
            // A carriage return stays in the value like any other character; the parser removes
            // it when it ends the line.
            default:
                return FIELD_VALUE;
            }
        }
    },
    NEW_FIELD {
        @Override
        public LogParserState parseCharacter(char inputCharacter) {
            switch (inputCharacter) {
            // The carriage return of a blank "\r\n" line is skipped.
            case '\r':
                return NEW_FIELD;
            // A blank line ends the entry.
            case '\n':
                return NEW_ENTRY;
            default:
                return FIELD_NAME;
            }
        }
    };

    abstract LogParserState parseCharacter(char inputCharacter);

    /**
     * Declared to return a state so transitions can return its result, but it always throws.
     */
    private static LogParserState handleUnexpected(LogParserState state, char inputCharacter) {
        throw new IllegalArgumentException("Unexpected character in state " + state.name() + ": " + inputCharacter);
    }

}
