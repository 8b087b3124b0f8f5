/*
 * Console question helpers built on one shared ConsoleWrapper. get either reads a password once or
 * loops over a line until the validator accepts it, using the default for empty input. simOuNao
 * and simOuNaoObrigatorio turn the answer into a boolean and differ only in how they treat an
 * empty answer.
 */
package br.com.ixrovan.install;

import br.com.ixrovan.criptografia.util.EncryptDecryptUtil;
import br.com.ixrovan.criptografia.util.InvalidEncryptException;
import br.com.ixrovan.install.questionnaire.AnswerValidator;
import br.com.ixrovan.install.questionnaire.AnyAnswerEncryptValidator;
import br.com.ixrovan.install.questionnaire.YesNoAnswerValidator;

import java.io.IOException;

public class Resposta {

    static ConsoleWrapper console = ConsoleWrapperFactory.console();

    public static String get(String pergunta, boolean senha, String valorDefault, AnswerValidator answerValidator) {
        
        String resposta;
        if (senha) {
            // Passwords are read once, with no validation or default; they are encrypted only for
            // AnyAnswerEncryptValidator, and on InvalidEncryptException the typed text is kept.
            resposta = new String(console.readPassword(pergunta));

            // o validador indica que a resposta deve ser gravada criptografada
            if (answerValidator instanceof AnyAnswerEncryptValidator) {

                try {
                    // criptografa a senha
                    resposta = EncryptDecryptUtil.encrypt(resposta);
                } catch (InvalidEncryptException ex) {
                    // mantem a resposta como foi digitada
                }
            }
        } else {
            do {
                resposta = console.readLine(pergunta);

                // Null or empty input becomes the default before validation; with a null default
                // the empty answer goes to the validator unchanged.
                if ((resposta == null || resposta.equals(""))
                        && valorDefault != null) {
                    resposta = valorDefault;
                }
            } while (!answerValidator.isValid(resposta));
        }

        return resposta;
    }

    public static void enter(String mensagem) {
            console.readLine(mensagem);
    }

    public static boolean simOuNao(String pergunta) throws IOException {
        String resposta = get(pergunta, false, null, new YesNoAnswerValidator());
        // Empty or null counts as yes, as do "sim" or "s" in any case; anything else is no.
        return resposta == null || resposta.equals("") || resposta.equalsIgnoreCase("sim") || resposta.equalsIgnoreCase("s");
    }
    
    public static boolean simOuNaoObrigatorio(String pergunta) throws IOException {
        String resposta = get(pergunta, false, null, new YesNoAnswerValidator());
        // Here an empty or blank answer counts as no; only "sim" or "s", in any case, give true.
        return resposta != null && !resposta.trim().equals("") && (resposta.equalsIgnoreCase("sim") || resposta.equalsIgnoreCase("s"));
    }
}
