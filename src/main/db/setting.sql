-- Master database "Setting" (shipped as src/main/assets/Setting.zip, built by build_setting.py).
-- Column order matters: the loaders read "select *" rows by position
-- (UnitInfo, CodeTable, MeasurementRecord, DetailRecord, FlagRecord, OptionSetRecord,
-- NamedRange, CodeEntry, SoundPreset, StatusCode, ExtendedRecord, DataItem).
-- Four models: a door controller (ModelId 120801010), an area sensor (ModelId 200348010, a code of
-- UnitInfo's extended type list, so the gate system test is offered), an
-- NSW sensor (ModelId 120806010) and an LTE relay unit (ModelId 200113021, a code of
-- UnitInfo's sub-unit and series lists; its 212 values hold ActvLteSetting's JIS headers at 5-28
-- and device rows at 29-188).

PRAGMA user_version = 17;

-- UnitInfo.loadFromCursor: 1 code, 2-4 names, 5 data length, 6 revision (= Menu.ModelCode;
-- AS-200's is below 10000, as UnitInfo's low-version list holds its code),
-- 7 short name, 8 category, 9 message group, 10 option count, 11 level mode, 12 label,
-- 13 prefix ("-" = none), 14 display order, 15-18 enabled values (17: the unit keeps snapshots),
-- 19-22 migration ids.
CREATE TABLE Model (
  No INTEGER PRIMARY KEY, ModelId INTEGER, ModelName_jp TEXT, ModelName_en TEXT, ModelName_zh TEXT,
  DataLength INTEGER, ModelCode INTEGER, TypeName TEXT, Category INTEGER, MsgGroupCode INTEGER,
  OptionCount INTEGER, LevelMode INTEGER, ModelLabel TEXT, Prefix TEXT, DisplayOrder INTEGER,
  Enabled1 INTEGER, Enabled2 INTEGER, Enabled3 INTEGER, Enabled4 INTEGER,
  Migration1 INTEGER, Migration2 INTEGER, Migration3 INTEGER, Migration4 INTEGER,
  C_ModelCode INTEGER, P_ModelCode INTEGER);
INSERT INTO Model VALUES
 (1, 120801010, 'ドアコントローラ DC-100', 'Door controller DC-100', '门控制器 DC-100',
  32, 100101, 'DC-100', 10, 1, 0, 3, 'DC-100', 'DC', 1, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1),
 (2, 200348010, 'エリアセンサ AS-200', 'Area sensor AS-200', '区域传感器 AS-200',
  52, 2001, 'AS-200', 20, 2, 0, 3, 'AS-200', 'AS', 2, 0, 0, 0, 0, 1, 0, 0, 0, 2, 2),
 (3, 120806010, 'NSWセンサ NS-300', 'NSW sensor NS-300', 'NSW传感器 NS-300',
  32, 100301, 'NS-300', 70, 2, 0, 3, 'NS-300', 'NS', 3, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3),
 (4, 200113021, 'LTE中継器 LU-400', 'LTE relay unit LU-400', 'LTE中继器 LU-400',
  212, 100401, 'LU-400', 80, 0, 0, 1, 'LU-400', '-', 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4);
-- A door controller of group 120 (ModelId 121236010, UnitInfo.isInGroup120): the live monitor's door
-- panel follows it, and the
-- completion inspection measures it (its menus 2, 3 and 81 below). No initial values.
INSERT INTO Model VALUES
 (5, 121236010, 'ドアコントローラ DC-500', 'Door controller DC-500', '门控制器 DC-500',
  32, 100501, 'DC-500', 10, 1, 0, 3, 'DC-500', '-', 5, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5);

-- CodeTable.loadFromCursor: 0 id, 1 menu id (key, 10/30/50/60/90 open the editor screens),
-- 2-4 names, 5-7 level per language, 8 model code, 9 byte offset in the data, 10 menu code
-- (Contents.MenuCode; 100002 = a 6 x 12 detection area grid, see MessageDispatcher.mapResultToCode),
-- 11 order. Menu 91 lists a door controller's self diagnosis errors, one flag each; their byte and
-- bit offsets also place them in a self diagnosis snapshot's flags (MasterDatabase
-- .loadScreenContents, SummaryRecord). Menu 70's byte offset is where a model with migrations keeps the CRC of its table
-- (AppState.loadMenus: UnitInfo.getSectionB, CommandSession.sendDataCommand).
-- The completion inspection (ActvCreateAdlinkZip) reads the last door controller's menus 2 (speed
-- levels, items 1 and 2), 3 (open timer, item 2) and 81 (the average speeds the controller
-- measured in its last run, in 10 mm/s, items 18 and 19).
CREATE TABLE Menu (
  MenuNo INTEGER PRIMARY KEY, MenuId INTEGER, MenuName_jp TEXT, MenuName_en TEXT, MenuName_zh TEXT,
  MenuLevel_jp INTEGER, MenuLevel_en INTEGER, MenuLevel_zh INTEGER, ModelCode INTEGER,
  ByteOffset INTEGER, MenuCode INTEGER, OrgIndex INTEGER);
INSERT INTO Menu VALUES
 (1, 1, '基本設定', 'Basic settings', '基本设置', 0, 0, 0, 100101, 0, 110001, 1),
 (2, 10, 'ストローク設定', 'Stroke setting', '行程设置', 0, 0, 0, 100101, 4, 110010, 2),
 (3, 50, 'メンテナンス', 'Maintenance', '维护', 0, 0, 0, 100101, 8, 110050, 3),
 (4, 60, '設定データ保存', 'Save setting data', '保存设置数据', 0, 0, 0, 100101, 0, 110060, 4),
 (5, 90, '自己診断', 'Self diagnosis', '自我诊断', 0, 0, 0, 100101, 12, 110090, 5),
 (6, 1, '検出設定', 'Detection settings', '检测设置', 0, 0, 0, 2001, 0, 120001, 1),
 (7, 30, '検出エリア設定', 'Detection area setting', '检测区域设置', 0, 0, 0, 2001, 4, 120030, 2),
 (8, 60, '設定データ保存', 'Save setting data', '保存设置数据', 0, 0, 0, 2001, 0, 120060, 4),
 (9, 62, 'お客様提案', 'Customer suggestion', '客户建议', 0, 0, 0, 100101, 0, 110062, 6),
 (10, 3, '検出エリア', 'Detection area', '检测区域', 0, 0, 0, 2001, 12, 100002, 3),
 (11, 1, '検出設定', 'Detection settings', '检测设置', 0, 0, 0, 100301, 0, 130001, 1),
 (12, 40, 'NSWエリア設定', 'NSW area setting', 'NSW区域设置', 0, 0, 0, 100301, 4, 130040, 2),
 (13, 60, '設定データ保存', 'Save setting data', '保存设置数据', 0, 0, 0, 100301, 0, 130060, 3),
 (14, 2, '感度プリセット', 'Sensitivity preset', '灵敏度预设', 0, 0, 0, 2001, 10, 120002, 5),
 (15, 20, 'センサエリア設定', 'Sensor area setting', '传感器区域设置', 0, 0, 0, 2001, 0, 120020, 6),
 (16, 61, '機種変換', 'Convert to another model', '转换为其他型号', 0, 0, 0, 2001, 0, 120061, 7),
 (17, 70, 'チェックサム', 'Checksum', '校验和', 0, 0, 0, 2001, 50, 120070, 8),
 (18, 91, '自己診断エラー', 'Self diagnosis errors', '自我诊断错误', 0, 0, 0, 100101, 16, 110091, 7),
 (19, 2, '速度設定', 'Speed settings', '速度设置', 0, 0, 0, 100501, 0, 110002, 1),
 (20, 3, 'タイマ設定', 'Timer settings', '定时设置', 0, 0, 0, 100501, 2, 110003, 2),
 (21, 81, '測定速度', 'Measured speeds', '测量速度', 0, 0, 0, 100501, 14, 110081, 3);

-- MeasurementRecord.loadFromCursor: 0 menu code, 1 item id, 2-4 names, 5-7 level per language,
-- 8 status flag, 9 byte offset (from the menu's offset), 10 bit offset, 11 bit size, 12-14 unit
-- text ("-" = none), 15 value list (Value.ValueCode, 0 = plain number), 16 parameter,
-- 17-19 remarks, 20-23 site number and texts, 24 order.
CREATE TABLE Contents (
  MenuCode INTEGER, ConId INTEGER, ConName_jp TEXT, ConName_en TEXT, ConName_zh TEXT,
  ConLevel_jp INTEGER, ConLevel_en INTEGER, ConLevel_zh INTEGER, ConFlag INTEGER,
  ConByteOffset INTEGER, ConBitOffset INTEGER, ConBitSize INTEGER,
  Note_jp TEXT, Note_en TEXT, Note_zh TEXT, ValueCode INTEGER, ConParam TEXT,
  Remark_jp TEXT, Remark_en TEXT, Remark_zh TEXT, SiteNo INTEGER, Site_jp TEXT, Site_en TEXT, Site_zh TEXT,
  OrgIndex INTEGER);
INSERT INTO Contents VALUES
 (110001, 1, '開速度', 'Opening speed', '开门速度', 0, 0, 0, 0, 0, 0, 8, '-', '-', '-', 2, '', '', '', '', 0, '', '', '', 1),
 (110001, 2, '閉速度', 'Closing speed', '关门速度', 0, 0, 0, 0, 1, 0, 8, '-', '-', '-', 2, '', '', '', '', 0, '', '', '', 2),
 (110001, 3, '開放タイマ', 'Hold-open timer', '保持打开时间', 0, 0, 0, 0, 2, 0, 8, '秒', 'sec', '秒', 3, '', '', '', '', 0, '', '', '', 3),
 (110001, 5, 'ブザー', 'Buzzer', '蜂鸣器', 0, 0, 0, 0, 3, 0, 1, '-', '-', '-', 1, '', '', '', '', 0, '', '', '', 4),
 (110001, 6, '反転検出', 'Reverse on obstruction', '遇阻反转', 1, 1, 1, 0, 3, 1, 1, '-', '-', '-', 1, '', '', '', '', 0, '', '', '', 5),
 (110010, 1, 'ストローク', 'Stroke', '行程', 0, 0, 0, 0, 0, 0, 16, 'mm', 'mm', 'mm', 13, '', '', '', '', 0, '', '', '', 1),
 (110010, 4, '扉幅', 'Door width', '门宽', 0, 0, 0, 0, 2, 0, 16, 'mm', 'mm', 'mm', 14, '', '', '', '', 0, '', '', '', 2),
 (110050, 1, '開閉回数', 'Open/close cycles', '开关次数', 0, 0, 0, 0, 0, 0, 32, '回', 'times', '次', 0, '', '', '', '', 0, '', '', '', 1),
 (110090, 1, 'エラー履歴1', 'Error history 1', '错误记录1', 0, 0, 0, 0, 0, 0, 8, '-', '-', '-', 4, '', 'ドアコントローラが記録したエラー履歴の1番目です。', 'The first entry of the error history the door controller recorded.', '门控制器记录的第1条错误记录。', 0, '', '', '', 1),
 (110090, 2, 'エラー履歴2', 'Error history 2', '错误记录2', 0, 0, 0, 0, 1, 0, 8, '-', '-', '-', 4, '', 'ドアコントローラが記録したエラー履歴の2番目です。', 'The second entry of the error history the door controller recorded.', '门控制器记录的第2条错误记录。', 0, '', '', '', 2),
 (110091, 1, 'モータ異常', 'Motor error', '电机异常', 0, 0, 0, 0, 0, 0, 1, '-', '-', '-', 0, '', 'モータが正常に動作していません。モータと配線を点検してください。', 'The motor does not run normally. Check the motor and its wiring.', '电机运行不正常。请检查电机及其接线。', 0, '', '', '', 1),
 (110091, 2, 'エンコーダ異常', 'Encoder error', '编码器异常', 0, 0, 0, 0, 0, 1, 1, '-', '-', '-', 0, '', 'エンコーダの信号が読めません。エンコーダと配線を点検してください。', 'The encoder signal cannot be read. Check the encoder and its wiring.', '无法读取编码器信号。请检查编码器及其接线。', 0, '', '', '', 2),
 (110091, 3, '過電流', 'Overcurrent', '过电流', 0, 0, 0, 0, 0, 2, 1, '-', '-', '-', 0, '', 'モータの電流が大きすぎます。扉の動きを妨げるものがないか確認してください。', 'The motor current is too high. Check that nothing hinders the door.', '电机电流过大。请确认没有物体妨碍门的移动。', 0, '', '', '', 3),
 (110002, 1, '開速度', 'Opening speed', '开门速度', 0, 0, 0, 0, 0, 0, 8, '-', '-', '-', 2, '', '', '', '', 0, '', '', '', 1),
 (110002, 2, '閉速度', 'Closing speed', '关门速度', 0, 0, 0, 0, 1, 0, 8, '-', '-', '-', 2, '', '', '', '', 0, '', '', '', 2),
 (110003, 2, '開放タイマ', 'Hold-open timer', '保持打开时间', 0, 0, 0, 0, 0, 0, 8, '秒', 'sec', '秒', 3, '', '', '', '', 0, '', '', '', 1),
 (110081, 18, '平均開速度', 'Average opening speed', '平均开门速度', 0, 0, 0, 0, 0, 0, 8, '×10mm/s', '×10 mm/s', '×10mm/s', 0, '', '', '', '', 0, '', '', '', 1),
 (110081, 19, '平均閉速度', 'Average closing speed', '平均关门速度', 0, 0, 0, 0, 1, 0, 8, '×10mm/s', '×10 mm/s', '×10mm/s', 0, '', '', '', '', 0, '', '', '', 2),
 (120001, 1, '感度', 'Sensitivity', '灵敏度', 0, 0, 0, 0, 0, 0, 4, '-', '-', '-', 2, '', 'センサが物体を検出する感度を設定します。', 'Sets how sensitively the sensor detects objects.', '设置传感器检测物体的灵敏度。', 0, '', '', '', 1),
 (120001, 2, '検出保持時間', 'Detection hold time', '检测保持时间', 0, 0, 0, 0, 1, 0, 8, '秒', 'sec', '秒', 3, '', '検出後に検出状態を保持する時間（秒）を設定します。', 'Sets how long (in seconds) a detection is held.', '设置检测状态保持的时间（秒）。', 0, '', '', '', 2),
 (120001, 3, '出力動作', 'Output mode', '输出模式', 0, 0, 0, 0, 2, 0, 1, '-', '-', '-', 5, '', '検出信号の出力方法（パルスまたは連続）を選びます。', 'Chooses how the detection signal is output: pulse or continuous.', '选择检测信号的输出方式：脉冲或连续。', 0, '', '', '', 3),
 (120030, 11, '検出状態', 'Detection state', '检测状态', 0, 0, 0, 0, 0, 0, 1, '-', '-', '-', 6, '', '検出状態を標準または拡張から選びます。', 'Chooses the detection state: standard or extended.', '选择检测状态：标准或扩展。', 0, '', '', '', 1),
 (120030, 21, '出力エリア', 'Output area', '输出区域', 0, 0, 0, 0, 0, 1, 1, '-', '-', '-', 1, '', '出力エリアを有効または無効にします。', 'Turns the output area on or off.', '开启或关闭输出区域。', 0, '', '', '', 2),
 (120030, 31, '速度検出', 'Speed detection', '速度检测', 0, 0, 0, 0, 0, 2, 3, '-', '-', '-', 7, '', '速度検出のレベル（0～5）を設定します。', 'Sets the speed detection level (0 to 5).', '设置速度检测等级（0～5）。', 0, '', '', '', 3),
 (120030, 41, '役割', 'Role', '角色', 0, 0, 0, 0, 1, 0, 3, '-', '-', '-', 8, '', 'このセンサの役割（0～4）を設定します。', 'Sets the role of this sensor (0 to 4).', '设置此传感器的角色（0～4）。', 0, '', '', '', 4),
 (120030, 42, 'エリア図表示', 'Area diagram', '区域图显示', 0, 0, 0, 0, 1, 3, 2, '-', '-', '-', 9, '', 'エリア図の表示（非表示、簡易、表示）を選びます。', 'Chooses how the area diagram shows: hidden, simple or shown.', '选择区域图的显示方式：隐藏、简易或显示。', 0, '', '', '', 5),
 (120030, 9, '右側列数', 'Right columns', '右侧列数', 0, 0, 0, 0, 2, 0, 3, '-', '-', '-', 10, '', '検出エリアの右側の列数（0～6）を設定します。', 'Sets the number of detection area columns on the right (0 to 6).', '设置检测区域右侧的列数（0～6）。', 0, '', '', '', 6),
 (120030, 8, '左側列数', 'Left columns', '左侧列数', 0, 0, 0, 0, 2, 3, 3, '-', '-', '-', 10, '', '検出エリアの左側の列数（0～6）を設定します。', 'Sets the number of detection area columns on the left (0 to 6).', '设置检测区域左侧的列数（0～6）。', 0, '', '', '', 7),
 (100002, 141, 'セル141', 'Cell 141', '单元141', 0, 0, 0, 0, 0, 0, 4, '-', '-', '-', 0, '', '', '', '', 0, '', '', '', 1),
 (100002, 142, 'セル142', 'Cell 142', '单元142', 0, 0, 0, 0, 0, 4, 4, '-', '-', '-', 0, '', '', '', '', 0, '', '', '', 2),
 (100002, 151, 'セル151', 'Cell 151', '单元151', 0, 0, 0, 0, 1, 0, 4, '-', '-', '-', 0, '', '', '', '', 0, '', '', '', 3),
 (100002, 111, 'セル111', 'Cell 111', '单元111', 0, 0, 0, 0, 1, 4, 4, '-', '-', '-', 0, '', '', '', '', 0, '', '', '', 4),
 (100002, 112, 'セル112', 'Cell 112', '单元112', 0, 0, 0, 0, 2, 0, 4, '-', '-', '-', 0, '', '', '', '', 0, '', '', '', 5),
 (100002, 121, 'セル121', 'Cell 121', '单元121', 0, 0, 0, 0, 2, 4, 4, '-', '-', '-', 0, '', '', '', '', 0, '', '', '', 6),
 (100002, 122, 'セル122', 'Cell 122', '单元122', 0, 0, 0, 0, 3, 0, 4, '-', '-', '-', 0, '', '', '', '', 0, '', '', '', 7),
 (100002, 131, 'セル131', 'Cell 131', '单元131', 0, 0, 0, 0, 3, 4, 4, '-', '-', '-', 0, '', '', '', '', 0, '', '', '', 8),
 (100002, 132, 'セル132', 'Cell 132', '单元132', 0, 0, 0, 0, 4, 0, 4, '-', '-', '-', 0, '', '', '', '', 0, '', '', '', 9),
 (100002, 211, 'セル211', 'Cell 211', '单元211', 0, 0, 0, 0, 4, 4, 4, '-', '-', '-', 0, '', '', '', '', 0, '', '', '', 10),
 (100002, 212, 'セル212', 'Cell 212', '单元212', 0, 0, 0, 0, 5, 0, 4, '-', '-', '-', 0, '', '', '', '', 0, '', '', '', 11),
 (100002, 221, 'セル221', 'Cell 221', '单元221', 0, 0, 0, 0, 5, 4, 4, '-', '-', '-', 0, '', '', '', '', 0, '', '', '', 12),
 (100002, 222, 'セル222', 'Cell 222', '单元222', 0, 0, 0, 0, 6, 0, 4, '-', '-', '-', 0, '', '', '', '', 0, '', '', '', 13),
 (100002, 231, 'セル231', 'Cell 231', '单元231', 0, 0, 0, 0, 6, 4, 4, '-', '-', '-', 0, '', '', '', '', 0, '', '', '', 14),
 (100002, 232, 'セル232', 'Cell 232', '单元232', 0, 0, 0, 0, 7, 0, 4, '-', '-', '-', 0, '', '', '', '', 0, '', '', '', 15),
 (120002, 1, 'プリセット', 'Preset', '预设', 0, 0, 0, 0, 0, 0, 8, '-', '-', '-', 12, '', '', '', '', 0, '', '', '', 1),
 (130001, 1, '感度', 'Sensitivity', '灵敏度', 0, 0, 0, 0, 0, 0, 4, '-', '-', '-', 2, '', '', '', '', 0, '', '', '', 1),
 (130001, 2, '検出保持時間', 'Detection hold time', '检测保持时间', 0, 0, 0, 0, 1, 0, 8, '秒', 'sec', '秒', 3, '', '', '', '', 0, '', '', '', 2),
 (130040, 11, 'グリッド線', 'Grid lines', '网格线', 0, 0, 0, 0, 0, 0, 3, '-', '-', '-', 10, '', 'グリッド線の数（0～6）を設定します。', 'Sets the number of grid lines (0 to 6).', '设置网格线的数量（0～6）。', 0, '', '', '', 1),
 (130040, 21, '上部検出', 'Top detection', '上部检测', 0, 0, 0, 0, 0, 3, 1, '-', '-', '-', 1, '', 'エリア上部の検出を有効または無効にします。', 'Turns detection at the top of the area on or off.', '开启或关闭区域上部的检测。', 0, '', '', '', 2),
 (130040, 31, '三角エリア', 'Triangle area', '三角区域', 0, 0, 0, 0, 0, 4, 3, '-', '-', '-', 7, '', '三角エリア（0～5）を設定します。', 'Sets the triangle area (0 to 5).', '设置三角区域（0～5）。', 0, '', '', '', 3),
 (130040, 9, '固定列', 'Fixed columns', '固定列', 0, 0, 0, 0, 1, 0, 3, '-', '-', '-', 10, '', '固定列の数（0～6）を設定します。', 'Sets the number of fixed columns (0 to 6).', '设置固定列的数量（0～6）。', 0, '', '', '', 4),
 (130040, 8, '混合列', 'Mixed columns', '混合列', 0, 0, 0, 0, 1, 3, 3, '-', '-', '-', 10, '', '混合列の数（0～6）を設定します。', 'Sets the number of mixed columns (0 to 6).', '设置混合列的数量（0～6）。', 0, '', '', '', 5),
 (130040, 5, '列オフ', 'Column off', '列关闭', 0, 0, 0, 0, 2, 0, 3, '-', '-', '-', 8, '', 'オフにする列（0～4）を設定します。', 'Sets the columns that are switched off (0 to 4).', '设置关闭的列（0～4）。', 0, '', '', '', 6),
 (130040, 78, 'エリア幅', 'Area size', '区域大小', 0, 0, 0, 0, 3, 0, 8, '-', '-', '-', 3, '', 'エリアの大きさ（0～30）を設定します。', 'Sets the size of the area (0 to 30).', '设置区域的大小（0～30）。', 0, '', '', '', 7),
 (130040, 76, 'エリア左', 'Area left', '区域左', 0, 0, 0, 0, 4, 0, 8, '-', '-', '-', 3, '', 'エリアの左端（0～30）を設定します。', 'Sets the left edge of the area (0 to 30).', '设置区域的左边缘（0～30）。', 0, '', '', '', 8),
 (130040, 77, 'エリア右', 'Area right', '区域右', 0, 0, 0, 0, 5, 0, 8, '-', '-', '-', 3, '', 'エリアの右端（0～30）を設定します。', 'Sets the right edge of the area (0 to 30).', '设置区域的右边缘（0～30）。', 0, '', '', '', 9),
 (130040, 79, 'エリア奥行', 'Area depth', '区域深度', 0, 0, 0, 0, 6, 0, 8, '-', '-', '-', 3, '', 'エリアの奥行（0～30）を設定します。', 'Sets the depth of the area (0 to 30).', '设置区域的深度（0～30）。', 0, '', '', '', 10),
 (130040, 64, '左側モード', 'Left mode', '左侧模式', 0, 0, 0, 0, 7, 0, 2, '-', '-', '-', 11, '', '左側のモード（0～3）を選びます。', 'Chooses the mode of the left side (0 to 3).', '选择左侧的模式（0～3）。', 0, '', '', '', 11),
 (130040, 65, 'オフセット', 'Offset', '偏移', 0, 0, 0, 0, 7, 2, 3, '-', '-', '-', 7, '', 'エリアのオフセット（0～5）を設定します。', 'Sets the offset of the area (0 to 5).', '设置区域的偏移（0～5）。', 0, '', '', '', 12);
-- The rest of the 6 x 12 detection area (rows by the tens digit 1-6, left columns 1xx and right
-- columns 2xx by the ones digit 1-6), four bits each (two cells a byte, the value the sensor area
-- screen paints: A-D 1-4, unused 15) after the cells above: the sensor area screen (menu 20)
-- writes every cell of the grid back.
WITH RECURSIVE n(k) AS (SELECT 0 UNION ALL SELECT k + 1 FROM n WHERE k < 71),
 c(code) AS (SELECT 100 + k / 36 * 100 + (k % 36 / 6 + 1) * 10 + k % 6 + 1 FROM n),
 m(code, k) AS (SELECT code, ROW_NUMBER() OVER (ORDER BY code) - 1 FROM c
   WHERE code NOT IN (SELECT ConId FROM Contents WHERE MenuCode = 100002))
 INSERT INTO Contents SELECT 100002, code, 'セル' || code, 'Cell ' || code, '单元' || code,
   0, 0, 0, 0, (15 + k) / 2, (15 + k) % 2 * 4, 4, '-', '-', '-', 0, '', '', '', '', 0, '', '', '', 16 + k FROM m;

-- Items with a value list carry status flag 2: the editors open their value dialog only for those
-- (flag 1 marks a header row, 0 a plain item).
UPDATE Contents SET ConFlag = 2 WHERE ValueCode <> 0;
-- Counters and histories carry status flag 1: they can be ticked and cleared (maintenance, self
-- diagnosis).
UPDATE Contents SET ConFlag = 1 WHERE MenuCode IN (110050, 110090, 110091);

-- DetailRecord.loadFromCursor: 0 value list, 1 value, 2-4 labels, 5-7 level per language,
-- 8 parameter, 9 priority; read "order by OrgIndex".
CREATE TABLE Value (
  ValueCode INTEGER, Value INTEGER, ValName_jp TEXT, ValName_en TEXT, ValName_zh TEXT,
  ValLevel_jp INTEGER, ValLevel_en INTEGER, ValLevel_zh INTEGER, ValParam TEXT, Priority INTEGER,
  OrgIndex INTEGER);
INSERT INTO Value VALUES
 (1, 0, '無効', 'Off', '关', 0, 0, 0, '', 0, 1),
 (1, 1, '有効', 'On', '开', 0, 0, 0, '', 0, 2),
 (4, 0, 'なし', 'None', '无', 0, 0, 0, '', 0, 300),
 (4, 1, 'モータ異常', 'Motor error', '电机异常', 0, 0, 0, '', 0, 301),
 (4, 2, 'エンコーダ異常', 'Encoder error', '编码器异常', 0, 0, 0, '', 0, 302),
 (4, 3, '過電流', 'Overcurrent', '过电流', 0, 0, 0, '', 0, 303),
 (5, 0, 'パルス', 'Pulse', '脉冲', 0, 0, 0, '', 0, 400),
 (5, 1, '連続', 'Continuous', '连续', 0, 0, 0, '', 0, 401),
 (6, 0, '標準', 'Standard', '标准', 0, 0, 0, '', 0, 500),
 (6, 1, '拡張', 'Extended', '扩展', 0, 0, 0, '', 0, 501),
 (9, 0, '非表示', 'Hidden', '隐藏', 0, 0, 0, '', 0, 600),
 (9, 1, '簡易', 'Simple', '简易', 0, 0, 0, '', 0, 601),
 (9, 2, '表示', 'Shown', '显示', 0, 0, 0, '', 0, 602),
 (12, 1, '標準', 'Standard', '标准', 0, 0, 0, '', 0, 1101),
 (12, 2, '広域', 'Wide', '广域', 0, 0, 0, '', 0, 1102);
-- 2: levels 1-8, 3: 0-30 seconds, 7: 0-5, 8: 0-4, 10: 0-6, 11: 0-3; 12 (sensitivity presets, whose
-- values name the preset templates "<label>_NN.nab"): 1-2
WITH RECURSIVE n(v) AS (SELECT 1 UNION ALL SELECT v + 1 FROM n WHERE v < 8)
 INSERT INTO Value SELECT 2, v, v, v, v, 0, 0, 0, '', 0, 100 + v FROM n;
WITH RECURSIVE n(v) AS (SELECT 0 UNION ALL SELECT v + 1 FROM n WHERE v < 30)
 INSERT INTO Value SELECT 3, v, v, v, v, 0, 0, 0, '', 0, 200 + v FROM n;
WITH RECURSIVE n(v) AS (SELECT 0 UNION ALL SELECT v + 1 FROM n WHERE v < 5)
 INSERT INTO Value SELECT 7, v, v, v, v, 0, 0, 0, '', 0, 700 + v FROM n;
WITH RECURSIVE n(v) AS (SELECT 0 UNION ALL SELECT v + 1 FROM n WHERE v < 4)
 INSERT INTO Value SELECT 8, v, v, v, v, 0, 0, 0, '', 0, 800 + v FROM n;
WITH RECURSIVE n(v) AS (SELECT 0 UNION ALL SELECT v + 1 FROM n WHERE v < 6)
 INSERT INTO Value SELECT 10, v, v, v, v, 0, 0, 0, '', 0, 900 + v FROM n;
WITH RECURSIVE n(v) AS (SELECT 0 UNION ALL SELECT v + 1 FROM n WHERE v < 3)
 INSERT INTO Value SELECT 11, v, v, v, v, 0, 0, 0, '', 0, 1000 + v FROM n;
-- 13 (stroke, ActvStrokeSetting's convenient setup): 1000-3000 mm by 100; 14 (door width):
-- 600-1500 mm by 100
WITH RECURSIVE n(v) AS (SELECT 1000 UNION ALL SELECT v + 100 FROM n WHERE v < 3000)
 INSERT INTO Value SELECT 13, v, v, v, v, 0, 0, 0, '', 0, 1200 + v / 100 FROM n;
WITH RECURSIVE n(v) AS (SELECT 600 UNION ALL SELECT v + 100 FROM n WHERE v < 1500)
 INSERT INTO Value SELECT 14, v, v, v, v, 0, 0, 0, '', 0, 1300 + v / 100 FROM n;

-- loadMessages: 0 id, 1-3 texts.
CREATE TABLE Message (MsgId INTEGER, Msg_jp TEXT, Msg_en TEXT, Msg_zh TEXT);
INSERT INTO Message VALUES
 (1, '扉が障害物を検出しました', 'The door detected an obstacle', '门检测到障碍物'),
 (2, 'モータを点検してください', 'Check the motor', '请检查电机'),
 (3, 'センサを清掃してください', 'Clean the sensor', '请清洁传感器');

-- NamedRange.loadFromCursor: 0 group, 1 start code, 2 end code, 3-5 names, 6 message id.
CREATE TABLE MsgGroup (MsgGroupCode INTEGER, MsgStart INTEGER, MsgEnd INTEGER,
  Name_jp TEXT, Name_en TEXT, Name_zh TEXT, MsgId INTEGER);
INSERT INTO MsgGroup VALUES
 (1, 1, 1, '障害物検出', 'Obstacle', '障碍物', 1),
 (1, 2, 2, 'モータ異常', 'Motor error', '电机异常', 2),
 (2, 1, 1, 'センサ汚れ', 'Sensor dirty', '传感器脏污', 3);

-- CodeEntry.loadFromCursor: 0 id, 1 major, 2 minor, 3 status.
CREATE TABLE MSIS (MsisNo INTEGER, MsisMajor INTEGER, MsisMinor INTEGER, MsisStatus INTEGER);
INSERT INTO MSIS VALUES (1, 1, 0, 0), (2, 2, 1, 1);

-- loadDataArray(name): column 3 of each row, in row order.
CREATE TABLE InitValue (InitNo INTEGER PRIMARY KEY, InitName TEXT, ByteIndex INTEGER, InitVal INTEGER);
WITH RECURSIVE n(v) AS (SELECT 0 UNION ALL SELECT v + 1 FROM n WHERE v < 31)
 INSERT INTO InitValue (InitName, ByteIndex, InitVal)
 SELECT 'DC-100', v, CASE v WHEN 0 THEN 4 WHEN 1 THEN 4 WHEN 2 THEN 5 WHEN 4 THEN 208 WHEN 5 THEN 7
   WHEN 6 THEN 132 WHEN 7 THEN 3 ELSE 0 END FROM n;
WITH RECURSIVE n(v) AS (SELECT 0 UNION ALL SELECT v + 1 FROM n WHERE v < 51)
 INSERT INTO InitValue (InitName, ByteIndex, InitVal)
 SELECT 'AS-200', v, CASE v WHEN 0 THEN 4 WHEN 1 THEN 2 WHEN 6 THEN 18 WHEN 10 THEN 1 WHEN 12 THEN 17
   WHEN 13 THEN 1 WHEN 16 THEN 16 WHEN 17 THEN 1 ELSE 0 END FROM n;
WITH RECURSIVE n(v) AS (SELECT 0 UNION ALL SELECT v + 1 FROM n WHERE v < 31)
 INSERT INTO InitValue (InitName, ByteIndex, InitVal)
 SELECT 'NS-300', v, CASE v WHEN 0 THEN 4 WHEN 1 THEN 2 WHEN 4 THEN 26 WHEN 5 THEN 26 WHEN 6 THEN 1
   WHEN 7 THEN 10 WHEN 8 THEN 5 WHEN 9 THEN 5 WHEN 10 THEN 10 WHEN 11 THEN 1 ELSE 0 END FROM n;
-- The sensitivity presets of AS-200 (Value 12; build_setting.py writes them as AS-200_01.nab and
-- AS-200_02.nab): standard, and wide with more detection area cells (A) and preset byte 10 = 2.
INSERT INTO InitValue (InitName, ByteIndex, InitVal)
 SELECT 'AS-200_01', ByteIndex, InitVal FROM InitValue WHERE InitName = 'AS-200' ORDER BY ByteIndex;
INSERT INTO InitValue (InitName, ByteIndex, InitVal)
 SELECT 'AS-200_02', ByteIndex, CASE WHEN ByteIndex BETWEEN 12 AND 21 THEN 17 WHEN ByteIndex = 22 THEN 1
   WHEN ByteIndex = 10 THEN 2 ELSE InitVal END FROM InitValue WHERE InitName = 'AS-200' ORDER BY ByteIndex;

-- FlagRecord.loadFromCursor: 0 preset, 2 count, 3 level, 4 flag bits.
CREATE TABLE SensePreset (PresetNo INTEGER, PresetName TEXT, CountNum INTEGER, Level INTEGER, Flags INTEGER);
INSERT INTO SensePreset VALUES (1, 'Standard', 4, 2, 3), (2, 'High', 6, 3, 7);
CREATE TABLE SensePresetOpus (PresetNo INTEGER, PresetName TEXT, CountNum INTEGER, Level INTEGER, Flags INTEGER);
INSERT INTO SensePresetOpus VALUES (1, 'Standard', 5, 2, 3), (2, 'High', 7, 3, 7);

-- OptionSetRecord.loadFromCursor: 0 preset, 2 site code, 3-13 option flags (items 2-11 and 21).
CREATE TABLE ElockPreset (PresetNo INTEGER, PresetName TEXT, SiteCode INTEGER,
  Opt2 INTEGER, Opt3 INTEGER, Opt4 INTEGER, Opt5 INTEGER, Opt6 INTEGER, Opt7 INTEGER,
  Opt8 INTEGER, Opt9 INTEGER, Opt10 INTEGER, Opt11 INTEGER, Opt21 INTEGER);
INSERT INTO ElockPreset VALUES
 (1, 'Lock A', 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0),
 (2, 'Lock B', 2, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1);

-- SoundPreset.loadFromCursor: 0 preset, 1 model, 2-10 bytes.
CREATE TABLE SoundPreset (ID INTEGER, ModelID INTEGER, Byte1 INTEGER, Byte2 INTEGER, Byte3 INTEGER,
  Byte4 INTEGER, Byte5 INTEGER, Byte6 INTEGER, Byte7 INTEGER, Byte8 INTEGER, Byte9 INTEGER);
INSERT INTO SoundPreset VALUES
 (1, 120801010, 1, 2, 3, 4, 5, 6, 7, 8, 9),
 (2, 120801010, 2, 2, 4, 4, 6, 6, 8, 8, 10),
 (1, 121090010, 1, 1, 1, 1, 2, 2, 2, 2, 3);

-- DataItem.loadFromCursor (explicit select lists): model code, item, link id, byte, bit, size.
CREATE TABLE C_Contents (C_ModelCode INTEGER, C_ConId INTEGER, C_AdLinkId TEXT,
  C_ByteOffset INTEGER, C_BitOffset INTEGER, C_BitSize INTEGER);
INSERT INTO C_Contents VALUES
 (1, 1, 'C0001_0001', 0, 0, 8), (1, 2, 'C0001_0002', 1, 0, 8), (1, 3, 'C0001_0003', 2, 0, 8),
 (2, 1, 'C0002_0001', 0, 0, 4), (2, 2, 'C0002_0002', 1, 0, 8), (3, 1, 'C0003_0001', 0, 0, 4);
CREATE TABLE P_Contents (P_ModelCode INTEGER, P_ConId INTEGER, P_AdLinkId TEXT,
  P_ByteOffset INTEGER, P_BitOffset INTEGER, P_BitSize INTEGER);
INSERT INTO P_Contents VALUES
 (1, 1, 'P0001_0001', 4, 0, 16), (1, 2, 'P0001_0002', 6, 0, 16),
 (2, 1, 'P0002_0001', 0, 0, 4), (3, 1, 'P0003_0001', 0, 0, 4);

-- Migration tables.
CREATE TABLE MIG_Destination (MigrationID INTEGER, DestName TEXT);
CREATE TABLE MIG_Inflated (InflatedID INTEGER, Level INTEGER, Code INTEGER);
CREATE TABLE MIG_SettingInfo (MigrationID INTEGER, Name_jp TEXT, Name_en TEXT, Name_zh TEXT,
  Kind INTEGER, Size INTEGER, Extra INTEGER, Weight INTEGER, LimitValue INTEGER, Mode INTEGER);
-- Migration 1 (AS-200's Migration1): AS-200 to NS-300, whose NAB folder is the DestName.
-- MIG_SettingInfo rows as BitFieldCodec.copyBits takes them: Kind source byte, Size source bit,
-- Extra target byte, Weight target bit, LimitValue bit count, Mode MIG_Inflated id (0 = none).
INSERT INTO MIG_Destination VALUES (1, 'NS-300');
INSERT INTO MIG_SettingInfo VALUES
 (1, '感度', 'Sensitivity', '灵敏度', 0, 0, 0, 0, 4, 0),
 (1, '検出保持時間', 'Detection hold time', '检测保持时间', 1, 0, 1, 0, 8, 0);
