/*
 * Loads a template file through the context, splits it into a tree of plain HTML text and
 * script-tag blocks, and renders that tree with a TemplateInterpreter over a variable table. The
 * constructor derives the asset path, reads the file and fills blocks by calling parseTemplate
 * once from position 0, so the tree is complete before render is called. parseTemplate recurses
 * for each if, else or foreach block and hands back the position where that block's closing tag
 * ends, and the caller continues from there. Element calls inside a template create further
 * instances of this class for the called file.
 */
package jp.dranobex.rreplay.data;

/** エレメントファイル生成 */
public final class ElementTemplate extends BaseController{
	
	//==========================================================================================
 	// メンバ変数
 	//==========================================================================================
	/** 変数テーブル。処理中に保持しておく変数一覧 */
	public JsonObject variables;
	
	/** ブロック */
	public JsonObject blocks = new JsonObject();

	//==========================================================================================
 	// インターフェイス
	//==========================================================================================
	/** コンストラクタ */
	public ElementTemplate(DbHelper context, String templatePath, JsonObject arVariables)
	{
		super(context );
		
		// The table is kept as the same object that was passed in, and render hands it to the
		// interpreter, so assignments made while rendering land in the caller's table.
		variables = arVariables;
		
		//PHPスクリプトをBloc解析
		
		//ファイル名の修正
		String templatePath2 = "/";
		// Index 0 becomes "/" and index 1 is upper-cased, so "/elements/card" becomes
		// "/Elements/card"; a path shorter than two characters throws here.
		templatePath2 += templatePath.substring(1, 2).toUpperCase();
		templatePath2 += templatePath.substring(2);
		templatePath2 = templatePath2.replace("Gacha_premiums", "GachaPremiums");

		respond(templatePath2+"-------------------------------------------------------------");
		// The ".ctp" extension is appended here, so callers pass the path without it.
		String templatePhp = context.readAsset(templatePath2 + ".ctp", "ctp");
		parseTemplate(blocks, templatePhp, 0);
		respond("-------------------------------------------------------------");
	
	}
	
	//==========================================================================================
 	// プライベートメソッド
	//==========================================================================================
	/** テンプレート解析。ブロック部分のみ読み込みブロックのみ仕分けする。それ以外の部分は 関数、変数の置き換えのみ可能 */
	private int parseTemplate(JsonObject blockArray, String htmlString, int startPos)
	{
		// Walks from startPos and appends to blockArray, under consecutive index keys, either raw
		// text or an object holding BLOCK ("IF", "ELSEIF", "FOREACH" or empty) and PHP (the tag
		// body). When blockArray is itself an IF, ELSEIF or FOREACH node, its closing tag ends the
		// walk and the returned position tells the caller where to resume; otherwise the walk runs
		// to the end of the text and returns its length.
		int htmlLen = htmlString.length();
		int cursorPos = startPos;
		
		//スタートからエンドまで分解
		while(cursorPos < htmlLen)
		{
			//次の<?phpを捜す
			int searchPos = htmlString.indexOf("<?php", cursorPos);
			
			//<?phpが無ければ切り出して終了
			if(searchPos == -1)
			{
				//ラストのHTML
				blockArray.append(substringFrom(htmlString, cursorPos));
				cursorPos = htmlLen;
				break;
			}else{
				//見つけたら以前のHTMLをのブロックに入れる
				if(cursorPos != searchPos)
				{
					//PHPでは文字列と同じように動くみたい
					blockArray.append(htmlString.substring(cursorPos, searchPos));
				}
				
				//タグ部分の切り出し現在<?php
				int scriptStartPos = searchPos;
				int scriptEndPos = htmlString.indexOf("?>", cursorPos);
				String scriptPhp = htmlString.substring(scriptStartPos, scriptEndPos);

				if(blockArray.getString("BLOCK").equals("IF") || blockArray.getString("BLOCK").equals("ELSEIF"))
				{
					// An endif closes this node: the tag is consumed and the caller resumes two
					// characters past its "?>".
					if(scriptPhp.indexOf("endif;") >=0)
					{
						cursorPos = scriptEndPos +2;
						break;
					}
					// An else or elseif also ends this node, but the cursor stays on its "<?php"
					// so the caller's inner loop parses that tag as a new sibling ELSEIF node.
					// Example: "<?php if ($a): ?>x<?php else : ?>y<?php endif; ?>" gives an IF
					// node holding "x" and a sibling ELSEIF node holding "y", and the endif is
					// consumed by the ELSEIF node.
					if(scriptPhp.indexOf("else :") >=0 || scriptPhp.indexOf("elseif") >=0)
					{
						cursorPos = searchPos;
						break;
					}
				}
				
				//foreach閉じがきた
				if(blockArray.getString("BLOCK").equals("FOREACH") )
				{
					// A foreach node ends only at endforeach, which is consumed the same way as
					// endif.
					if(scriptPhp.indexOf("endforeach;") >=0)
					{
						cursorPos = scriptEndPos +2;
						break;
					}
				}
				
				// Each pass of the inner loop handles one tag that starts exactly at cursorPos, so
				// back-to-back tags are parsed in one run, while any text between tags sends
				// control back to the outer loop.
				cursorPos = searchPos;
				//<?phpが続く間は解析を続ける
				while(substringRange(htmlString, cursorPos, 5).equals("<?php"))
				{
					//スクリプトの終わりを抽出する
					scriptStartPos = cursorPos;
					scriptEndPos = htmlString.indexOf("?>", scriptStartPos);
					
					//解析実行
					String blockAdd = htmlString.substring(scriptStartPos + "<?php ".length(), scriptEndPos);
					blockAdd = blockAdd.trim();
					
					//コメントは切り出す
					while(blockAdd.startsWith("//") == true)
					{
						// Leading "//" comment lines are dropped one at a time; a comment with no
						// newline after it empties the body.
						int LfPos = blockAdd.indexOf("\n");
						if(LfPos == -1)
							blockAdd = "";
						else
							blockAdd = blockAdd.substring(LfPos+1);
					}
					
					int blockPos = blockAdd.length();
					String blockType ="";
					// The if, else and elseif forms count as blocks only when the body ends with
					// ":", so "if ($a) { ... }" falls through with an empty type; foreach needs no
					// colon.
					if(blockAdd.startsWith("if ") )
					{
						int colonPos = blockAdd.lastIndexOf(":");
						if(colonPos == blockPos -1)
						{
							blockType = "IF";
						}
					}
					if(blockAdd.startsWith("else ") )
					{
						int colonPos = blockAdd.lastIndexOf(":");
						if(colonPos == blockPos -1)
						{
							blockType = "ELSEIF";
						}
					}
					if(blockAdd.startsWith("elseif ") )
					{
						int colonPos = blockAdd.lastIndexOf(":");
						if(colonPos == blockPos -1)
						{
							blockType = "ELSEIF";
						}
					}
					if(blockAdd.startsWith("foreach") == true)
					{
						//ブロックタイプをFOREACHにして追加
						blockType = "FOREACH";
					}
					
					//ブロックタイプ解析
					JsonObject nlBlock = new JsonObject();
					nlBlock.setValue("BLOCK", blockType);
					nlBlock.setValue("PHP", blockAdd);

					// An empty type means a plain statement, or a brace-style if/else inside one
					// tag, which stays on this level without recursion.
					if(blockType.length() == 0)
					{
						//これから区切るブロックは階層を進めないが親の戻りを変える
						//再帰ではなく独自にセミコロンやブロックで区切る
						int pos = scriptEndPos +2;
						cursorPos = pos;
						
						//if, elseが見つからなければそのまま追加
						int findIfPos = blockAdd.indexOf("if ");
						int findElsePos = blockAdd.indexOf("else");
						// Bodies without "if " or "else" are stored whole as one statement node,
						// and parsing goes on only if another tag follows immediately.
						if(findIfPos < 0 && findElsePos < 0)
						{
							blockArray.append(nlBlock);
							continue;
						}
						
						//セミコロンの解析
						JsonObject blockLines = new JsonObject();
						int currPos = 0;
						// The brace form is flattened: text before each "{" is split at ";" and
						// the text up to the next "}" is joined to the last piece. Example: "if
						// ($a) { echo 1; } else { echo 2; }" yields "if ($a)  echo 1; " and "else
						// echo 2; ".
						while(currPos < blockAdd.length())
						{
							int lineEnd = blockAdd.indexOf("{", currPos);
							int blockEnd = blockAdd.indexOf("}", currPos);						
							// With no further "{", the rest of the body is one segment.
							if(lineEnd == -1)
								lineEnd = blockAdd.length();

							String multiLine = blockAdd.substring(currPos, lineEnd);
						
							String[] cSplit = multiLine.split(";");
							for( int i=0; i<cSplit.length; i++)
							{
								blockLines.append(cSplit[i].trim());
							}
							//改ブロックがあったら1行に合わせる。ブロック内が複数行だったらまずいが簡易実装
							if(blockEnd >= 0)
							{
								String lastKey = Integer.toString(blockLines.size() -1);
								String lastItem = blockLines.getString(lastKey);
								lastItem +=" " + blockAdd.substring(lineEnd+1, blockEnd);
								blockLines.setValue(lastKey, lastItem);
								currPos = blockEnd+1;
							}else
							{
								currPos = lineEnd;
							}
						}
						
						//ブロックタイプ設定
						for(int loop = 0; loop < blockLines.size(); loop++)
						{
							String blockLine = blockLines.getStringByIndex(loop);
							JsonObject callBlock = new JsonObject();
							
							String startMark = "";
							// Each flattened line becomes a childless sibling node; marking it IF
							// or ELSEIF lets render chain it with the lines after it and run the
							// text after the condition as the branch.
							if(blockLine.startsWith("if "))
								startMark ="IF";
							else if(blockLine.startsWith("else"))
								startMark ="ELSEIF";
							
							callBlock.setValue("BLOCK", startMark);
							callBlock.setValue("PHP", blockLine);
							blockArray.append(callBlock);
						}
					}else
					{
						//独自ルールのブロックの場合、複数のブロックを格納しなければいけないので親の戻り地点を変える
						int retPos = parseTemplate(nlBlock, htmlString, scriptEndPos +2);
						// The recursive call has filled nlBlock up to its closing tag, and
						// cursorPos takes the position it returned.
						blockArray.append(nlBlock);
						cursorPos = retPos;
					}
				}
			}
		}
		return cursorPos;
	}


	//==========================================================================================
 	// パブリックメソッド
	//==========================================================================================
	/** ブロック実行 */
	public final String render()
	{
		//処理してテンプレートによるHTMLと結果を格納
		TemplateInterpreter templateInterpreter = new TemplateInterpreter(context, variables);
		// A fresh interpreter is made on each call, so its continue counter starts at zero.
		String blockExec = templateInterpreter.render(blocks);
		return blockExec;
	}

}
